/*
 * Stand-in for an ad network adapter, for the tests and the example only; no ad network is
 * reached. AdapterDiscovery finds it under one of the class names it lists. Its one provider loads
 * by marking a placementRef ready (or fails for those its sdkConfig lists in
 * failingPlacementRefs), shows a plain view over the host Activity, attaches a plain banner view,
 * returns native assets from its sdkConfig and bids what its sdkConfig gives per placementRef.
 */
package com.adsdk.adapters.admob

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.adsdk.ExecutionMode
import com.adsdk.core.AdProvider
import com.adsdk.core.BannerAdProvider
import com.adsdk.core.ClientBiddingAdProvider
import com.adsdk.core.ConfigurableAdProvider
import com.adsdk.core.NativeAdProvider
import com.adsdk.core.ProviderBid
import com.adsdk.core.ProviderBidCallback
import com.adsdk.core.ProviderInstaller
import com.adsdk.core.ProviderLoadCallback
import com.adsdk.core.ProviderManager
import com.adsdk.core.ProviderSdkConfig
import com.adsdk.core.ProviderShowCallback
import com.adsdk.model.LoadInstruction
import java.util.concurrent.ConcurrentHashMap

object AdMobAdapterInstaller : ProviderInstaller {
    override fun install(context: Context) = ProviderManager.register(StandInNetworkProvider)
}

internal object StandInNetworkProvider :
    AdProvider, BannerAdProvider, NativeAdProvider, ClientBiddingAdProvider, ConfigurableAdProvider {
    const val AD_VIEW_TAG = "stand-in-ad"
    const val CLOSE_VIEW_TAG = "stand-in-ad-close"

    override val providerCode = "admob"
    override val providerType = "SDKProvider"
    override val executionMode = ExecutionMode.CLIENT_SDK
    override val supportsBiddingToken = true
    override val supportsClientLoad = true
    override val supportsServerCreative = false
    override val supportsPaidEvent = false

    @Volatile private var sdkConfig: Map<String, Any?> = emptyMap()
    private val ready = ConcurrentHashMap<String, LoadInstruction>()
    private val banners = ConcurrentHashMap<String, View>()

    override fun configure(config: ProviderSdkConfig) {
        sdkConfig = config.sdkConfig
    }

    override fun load(loadContext: LoadInstruction, callback: ProviderLoadCallback) {
        val failing = sdkConfig["failingPlacementRefs"] as? List<*> ?: emptyList<Any>()
        if (loadContext.placementRef in failing) return callback.onFailed(3, "No fill for ${loadContext.placementRef}")
        ready[loadContext.placementRef] = loadContext
        callback.onLoaded()
    }

    override fun isReady(adUnitId: String) = ready.containsKey(adUnitId)

    override fun show(adUnitId: String, host: Any, callback: ProviderShowCallback): Boolean {
        val activity = host as? Activity ?: return false
        val instruction = ready.remove(adUnitId) ?: return false
        val overlay = FrameLayout(activity).apply {
            tag = AD_VIEW_TAG
            setBackgroundColor(Color.rgb(0x1E, 0x3A, 0x5F))
            setOnClickListener { callback.onClicked() }
        }
        overlay.addView(adLabel(activity), FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        overlay.addView(Button(activity).apply {
            tag = CLOSE_VIEW_TAG
            text = "Close"
            setOnClickListener {
                val rewardType = instruction.extras["rewardType"] as? String
                val rewardAmount = instruction.extras["rewardAmount"] as? Number
                if (rewardType != null && rewardAmount != null) callback.onRewarded(rewardType, rewardAmount.toInt())
                (overlay.parent as? ViewGroup)?.removeView(overlay)
                callback.onClosed()
            }
        }, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.END))
        activity.addContentView(overlay, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        callback.onOpened()
        callback.onImpression()
        return true
    }

    override fun destroy(adUnitId: String) {
        ready.remove(adUnitId)
    }

    override fun getBiddingToken(): String? = sdkConfig["biddingToken"] as? String

    override fun attachBanner(adUnitId: String, container: Any, callback: ProviderShowCallback): Boolean {
        val group = container as? ViewGroup ?: return false
        if (ready.remove(adUnitId) == null) return false
        val banner = adLabel(group.context).apply {
            tag = AD_VIEW_TAG
            setOnClickListener { callback.onClicked() }
        }
        banners[adUnitId] = banner
        group.addView(banner, ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        callback.onImpression()
        return true
    }

    override fun destroyBanner(adUnitId: String) {
        banners.remove(adUnitId)?.let { (it.parent as? ViewGroup)?.removeView(it) }
    }

    /** Leaves click handling to the SDK's binder. */
    override fun bindNativeAd(adUnitId: String, rootView: Any) = false

    override fun getNativeAd(placementRef: String): NativeAdProvider.NativeAssets? {
        if (!ready.containsKey(placementRef)) return null
        val assets = sdkConfig["nativeAssets"] as? Map<*, *> ?: return null
        return NativeAdProvider.NativeAssets(
            headline = assets["headline"] as? String ?: return null,
            body = assets["body"] as? String,
            iconUrl = assets["iconUrl"] as? String,
            imageUrl = assets["imageUrl"] as? String,
            callToAction = assets["callToAction"] as? String
        )
    }

    override fun destroyNativeAd(adUnitId: String) {
        ready.remove(adUnitId)
    }

    override fun requestBid(placementRef: String, timeoutMs: Int, callback: ProviderBidCallback) {
        val bid = (sdkConfig["bids"] as? Map<*, *>)?.get(placementRef) as? Map<*, *>
        val price = bid?.get("price") as? Number
        val token = bid?.get("token") as? String
        if (price == null || token == null) return callback.onFailure(204, "No bid for $placementRef")
        callback.onSuccess(ProviderBid(price.toDouble(), token, "exact", 60_000L))
    }

    private fun adLabel(context: Context) = TextView(context).apply {
        text = "Ad"
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.rgb(0x1E, 0x3A, 0x5F))
    }
}
