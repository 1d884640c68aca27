package com.adsdk.core

/**
 * Native ad Provider 额外接口。
 */
interface NativeAdProvider {
    /**
     * Returns true when the provider binds rootView itself; false leaves click handling to the
     * SDK.
     */
    fun bindNativeAd(adUnitId: String, rootView: Any): Boolean

    /** The assets of a loaded native ad, or null when none is loaded for placementRef. */
    fun getNativeAd(placementRef: String): NativeAssets?

    fun destroyNativeAd(adUnitId: String)

    data class NativeAssets(
        val headline: String,
        val body: String? = null,
        val iconUrl: String? = null,
        val imageUrl: String? = null,
        val callToAction: String? = null
    )
}
