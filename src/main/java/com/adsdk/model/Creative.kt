/*
 * Immutable description of one ad creative: its markup, size, media and click URLs, tracking and
 * optional reward.
 */
package com.adsdk.model

/**
 * Only creativeId and renderType lack defaults; the numeric fields default to 0 and all others to
 * null.
 */
data class Creative(
    val creativeId: String,
    val renderType: String,
    val adMarkup: String? = null,
    val width: Int = 0,
    val height: Int = 0,
    val duration: Int = 0,
    val videoUrl: String? = null,
    val imageUrl: String? = null,
    val htmlUrl: String? = null,
    val endCardUrl: String? = null,
    val clickUrl: String? = null,
    val impressionUrls: List<String>? = null,
    val tracking: TrackingUrls? = null,
    val reward: CreativeReward? = null
)
