/*
 * Builds the auction request for one placement. build gathers device data, the session id and the
 * configured floor price, serializes them with Gson into plain JSON, and returns that JSON with
 * its inputs as an AuctionContext. buildProviderSignals separately collects bidding tokens from
 * registered providers, grouped by provider code. cacheKey derives a string that is unique per
 * app, placement and format.
 */
package com.adsdk.core

import android.content.Context
import com.adsdk.AdFormat
import com.adsdk.MoAdSdk
import com.google.gson.Gson

/**
 * 请求构建器。
 */
internal object AdRequestBuilder {

    private val gson = Gson()

    /**
     * 构建拍卖请求上下文（不含 Bidding 信号）。
     */
    fun build(
        placementId: String,
        adFormat: AdFormat,
        requestId: String,
    ): AuctionContext {
        // Throws before any other work if MoAdSdk has no app context, so build may only run after
        // the SDK is initialized.
        val ctx = MoAdSdk.appContext ?: throw IllegalStateException("SDK not initialized")
        val deviceInfo = DeviceInfo.collect(ctx)
        val sessionId = SessionManager.getOrCreateSessionId()

        val placementConfig = ConfigManager.getPlacement(placementId)
        // A placement that ConfigManager does not know, or one with no floor price, is sent with a
        // floor of 0.0.
        val floorPrice = placementConfig?.floorPrice ?: 0.0

        // orientation and firstLaunch are sent as fixed values, "portrait" and false, whatever the
        // device state is.
        val requestMap = mutableMapOf<String, Any>(
            "placementId" to placementId,
            "adFormat" to adFormat.value,
            "floorPrice" to floorPrice,
            "sessionId" to sessionId,
            "requestId" to requestId,
            "device" to deviceInfo.toSpecMap(),
            "context" to mapOf(
                "appVersion" to deviceInfo.appVersion,
                "bundleId" to deviceInfo.bundleId,
                "sdkVersion" to MoAdSdk.getSdkVersion(),
                "networkType" to deviceInfo.networkType,
                "networkRawType" to deviceInfo.networkRawType,
                "orientation" to "portrait",
                "installTime" to deviceInfo.installTime,
                "firstLaunch" to false,
                "sessionStartTime" to SessionManager.getSessionStartTime(),
            )
        )

        // Gson serializes the nested maps as JSON objects, so device and context appear as nested
        // objects inside plainJson.
        val plainJson = gson.toJson(requestMap)

        return AuctionContext(
            placementId = placementId,
            adFormat = adFormat,
            requestId = requestId,
            plainJson = plainJson,
            sessionId = sessionId,
            deviceInfo = deviceInfo,
        )
    }

    private fun buildProviderSignals(): Map<String, Map<String, Any?>> {
        // 收集支持 Bidding 的 Provider 的 token，按 providerCode 归类
        val signals = mutableMapOf<String, Map<String, Any?>>()
        for (provider in ProviderManager.getRegisteredProviders()) {
            if (provider.supportsBiddingToken) {
                // A provider that returns a null token is left out of the map, not sent with an
                // empty entry.
                val token = provider.getBiddingToken() ?: continue
                // If two providers share a providerCode, the later one overwrites the earlier
                // entry. instanceId appends "_01" to the code, so code X gives "X_01".
                signals[provider.providerCode] = mapOf(
                    "sdkVersion" to "",
                    "token" to token,
                    "instanceId" to "${provider.providerCode}_01",
                    "fetchTime" to System.currentTimeMillis(),
                )
            }
        }
        return signals
    }

    /**
     * 拍卖请求上下文。
     */
    internal data class AuctionContext(
        val placementId: String,
        val adFormat: AdFormat,
        val requestId: String,
        val plainJson: String,
        val sessionId: String,
        val deviceInfo: DeviceInfo.DeviceInfoData,
    )

    /**
     * 缓存 key 生成。
     */
    fun cacheKey(placementId: String, adFormat: AdFormat): String =
        "cache:${MoAdSdk.appId}:$placementId:${adFormat.value}"
}
