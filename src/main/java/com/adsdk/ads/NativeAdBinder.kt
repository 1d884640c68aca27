/*
 * Attaches click handling to a rendered native ad. The ad's provider gets the first chance to bind
 * the root view itself; otherwise the SDK sets click listeners on the given views that report a
 * click event, fire provider click tracking, then run the caller's callback. Bindings are kept by
 * decision id, so binding again or unbinding clears the listeners set before.
 */
package com.adsdk.ads

import android.view.View
import com.adsdk.AdFormat
import com.adsdk.core.EventReporter
import com.adsdk.core.NativeAdProvider
import com.adsdk.core.ProviderManager
import com.adsdk.core.ProviderTracking
import com.adsdk.core.SessionManager
import com.adsdk.model.NativeAd
import java.util.concurrent.ConcurrentHashMap

/** 渲染侧绑定：点击自动上报。 */
object NativeAdBinder {
    /**
     * Keyed by decision id; a concurrent map lets bind and unbind come from different threads.
     */
    private val bindings = ConcurrentHashMap<String, Binding>()

    fun bind(ad: NativeAd, rootView: Any, clickableViews: List<Any>, onClicked: () -> Unit = {}) {
        // Rebinding the same ad first removes the old listeners, so views from an earlier bind
        // stop reporting clicks.
        unbind(ad)
        val provider = ProviderManager.getProvider(ad.adInfo.provider) as? NativeAdProvider
        val nativeAdUnitId = ad.providerAdUnitId
        // When the provider binds the view itself, an empty view list is stored, so a later unbind
        // has no listeners to clear.
        if (nativeAdUnitId != null && provider?.bindNativeAd(nativeAdUnitId, rootView) == true) {
            bindings[ad.adInfo.decisionId] = Binding(ad, emptyList())
            return
        }
        // Entries that are not Android views are dropped, so they get no click listener.
        val views = clickableViews.mapNotNull { it as? View }
        bindings[ad.adInfo.decisionId] = Binding(ad, views)
        views.forEach { v ->
            v.setOnClickListener {
                EventReporter.reportEvent(
                    "click", ad.adInfo.decisionId, ad.adInfo.requestId, ad.adInfo.auctionId,
                    SessionManager.getOrCreateSessionId(),
                    ad.adInfo.placementId, AdFormat.NATIVE.value, ad.adInfo.provider,
                    ad.adInfo.executionMode
                )
                ProviderTracking.fireClick(ad.adInfo.placementId, ad.adInfo.provider)
                onClicked()
            }
        }
    }

    fun unbind(ad: NativeAd) {
        // A missing binding makes this a no-op; otherwise each stored view loses its click
        // listener.
        bindings.remove(ad.adInfo.decisionId)?.clickableViews?.forEach { it.setOnClickListener(null) }
    }

    private data class Binding(
        val ad: NativeAd,
        val clickableViews: List<View>,
    )
}
