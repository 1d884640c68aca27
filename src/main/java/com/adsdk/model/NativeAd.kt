package com.adsdk.model

/**
 * Represents a native ad with customizable assets.
 * 
 * @param title Ad headline
 * @param desc Ad description/body
 * @param iconUrl Optional icon image URL
 * @param imageUrl Optional main image URL  
 * @param callToAction Optional CTA button text
 * @param adInfo Ad metadata
 * @param providerAdUnitId Internal: the provider ad unit ID of this ad
 */
data class NativeAd(
    val title: String,
    val desc: String,
    val iconUrl: String? = null,
    val imageUrl: String? = null,
    val callToAction: String? = null,
    val adInfo: AdInfo,
    internal val providerAdUnitId: String? = null
)
