/*
 * Keeps the older Sdk entry point working by forwarding each call to MoAdSdk. Along the way it
 * converts options, casts listeners to their MoAd types and drops null clickable views. It holds
 * no state of its own: every property is a getter that reads MoAdSdk on each access, so values
 * follow later init or setBaseUrl calls.
 */
package com.adsdk

import android.content.Context
import com.adsdk.ads.BannerPosition
import com.adsdk.ads.BannerSize
import com.adsdk.core.ConfigManager
import com.adsdk.listener.BannerListener
import com.adsdk.listener.InitListener
import com.adsdk.listener.InterstitialListener
import com.adsdk.listener.MoAdBannerListener
import com.adsdk.listener.MoAdInitListener
import com.adsdk.listener.MoAdInterstitialListener
import com.adsdk.listener.MoAdNativeListener
import com.adsdk.listener.MoAdRewardedListener
import com.adsdk.listener.NativeListener
import com.adsdk.listener.RewardedListener
import com.adsdk.model.NativeAd

/**
 * ReplaceWith lets the IDE rewrite Sdk calls as the matching MoAdSdk calls.
 */
@Deprecated("Sdk is too generic; use MoAdSdk", ReplaceWith("MoAdSdk"))
object Sdk {
    /**
     * Each listener passed to this object must also implement its MoAd counterpart; otherwise the
     * cast throws ClassCastException before MoAdSdk is reached. Options go through toMoAdOptions,
     * so the SdkOptions defaults carry over.
     */
    fun init(context: Any, appId: String, appKey: String, options: SdkOptions = SdkOptions(), listener: InitListener) = MoAdSdk.init(context, appId, appKey, options.toMoAdOptions(), listener as MoAdInitListener)
    fun loadRewarded(placementId: String, listener: RewardedListener) = MoAdSdk.loadRewarded(placementId, listener as MoAdRewardedListener)
    fun showRewarded(host: Any, placementId: String) = MoAdSdk.showRewarded(host, placementId)
    fun destroyRewarded(placementId: String) = MoAdSdk.destroyRewarded(placementId)
    fun loadInterstitial(placementId: String, listener: InterstitialListener) = MoAdSdk.loadInterstitial(placementId, listener as MoAdInterstitialListener)
    fun showInterstitial(host: Any, placementId: String) = MoAdSdk.showInterstitial(host, placementId)
    fun destroyInterstitial(placementId: String) = MoAdSdk.destroyInterstitial(placementId)
    /**
     * The position defaults to BOTTOM, so callers may omit it and still pass the listener by name.
     */
    fun createBanner(container: Any, placementId: String, size: BannerSize, position: BannerPosition = BannerPosition.BOTTOM, listener: BannerListener) = MoAdSdk.createBanner(container, placementId, size, position, listener as MoAdBannerListener)
    fun destroyBanner(placementId: String) = MoAdSdk.destroyBanner(placementId)
    fun loadNative(placementId: String, listener: NativeListener) = MoAdSdk.loadNative(placementId, listener as MoAdNativeListener)
    /**
     * Null entries are removed before forwarding, so a list holding only nulls reaches MoAdSdk as
     * an empty list.
     */
    fun bindNativeView(ad: NativeAd, rootView: Any, clickableViews: List<Any?>) = MoAdSdk.bindNativeView(ad, rootView, clickableViews.filterNotNull())
    fun unbindNativeView(ad: NativeAd) = MoAdSdk.unbindNativeView(ad)
    fun destroyNative(placementId: String) = MoAdSdk.destroyNative(placementId)
    /**
     * This is a getter rather than a stored value, so it reflects MoAdSdk's current state at each
     * read.
     */
    val isInitialized: Boolean get() = MoAdSdk.isInitialized()
    val appContext: Context? get() = MoAdSdk.appContext
    val appId: String get() = MoAdSdk.appId
    val appKey: String get() = MoAdSdk.appKey
    val userId: String? get() = MoAdSdk.userId
    val sdkVersion: String get() = MoAdSdk.getSdkVersion()
    fun getConfiguredPlacementId(adFormat: AdFormat): String? = MoAdSdk.getConfiguredPlacementId(adFormat)
    val configuredPlacements: List<ConfigManager.PlacementConfig> get() = MoAdSdk.getConfiguredPlacements()
    fun setBaseUrl(url: String) = MoAdSdk.setBaseUrl(url)
}
