/*
 * Optional per-event ad tracking URLs, each null by default.
 */
package com.adsdk.model

data class TrackingUrls(
    val start: String? = null,
    val firstQuartile: String? = null,
    val midpoint: String? = null,
    val thirdQuartile: String? = null,
    val complete: String? = null,
    val click: String? = null,
    val close: String? = null
) {
    /**
     * Keeps field order and drops nulls, so it is empty when none is set.
     */
    fun allUrls(): List<String> = listOfNotNull(start, firstQuartile, midpoint, thirdQuartile, complete, click, close)
}
