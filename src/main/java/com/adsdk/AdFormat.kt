/*
 * Enumerates ad formats, each paired with the lowercase string used for lookup.
 */
package com.adsdk

/** Supported ad formats */
enum class AdFormat(val value: String) {
    REWARDED("rewarded"),
    INTERSTITIAL("interstitial"),
    BANNER("banner"),
    NATIVE("native"),
    OFFER("offer");

    companion object {
        fun fromValue(value: String): AdFormat {
            // The match is exact and case-sensitive, and unknown strings become INTERSTITIAL.
            return entries.find { it.value == value } ?: INTERSTITIAL
        }
    }
}
