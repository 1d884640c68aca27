/*
 * Fixed set of places where a banner ad can sit.
 */
package com.adsdk.ads

enum class BannerPosition {
    TOP,
    BOTTOM,
    INLINE,
}
