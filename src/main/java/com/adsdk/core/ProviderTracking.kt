package com.adsdk.core

import android.os.Handler
import android.os.Looper
import kotlin.random.Random

/**
 * Click top-up for provider ads, as the placement's waterfall entry describes it.
 */
internal object ProviderTracking {
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * With clickTkSwitch 1 and a clickTkUrl set, fires that URL once after a random delay between
     * clickTkDelayMinMs and clickTkDelayMaxMs.
     */
    fun fireClick(placementId: String, providerCode: String) {
        val provider = ConfigManager.getWaterfall(placementId)?.providers
            ?.firstOrNull { it.providerCode.equals(providerCode, ignoreCase = true) } ?: return
        val url = provider.clickTkUrl
        if (provider.clickTkSwitch != 1 || url.isNullOrBlank()) return
        val min = provider.clickTkDelayMinMs.coerceAtLeast(0)
        val delayMs = Random.nextLong(min.toLong(), provider.clickTkDelayMaxMs.coerceAtLeast(min).toLong() + 1)
        mainHandler.postDelayed({ RtbCreativeRenderer.fireTracking(url) }, delayMs)
    }
}
