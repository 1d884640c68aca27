/*
 * Keeps the SDK's remote configuration in one process-wide object. An init response fills the
 * config version, feature flags, placements and experiments, and a separate call fills the
 * per-placement waterfalls and records when they were loaded. Getters read these maps by key.
 * activePayload measures payload age from that recorded load time. Each load swaps in new maps
 * instead of merging, so anything not in the latest response is gone.
 */
package com.adsdk.core

import com.adsdk.AdFormat

object ConfigManager {

    private var configVersion: String = ""
    private var features: Map<String, Boolean> = emptyMap()
    private var placements: Map<String, PlacementConfig> = emptyMap()
    private var experiments: Map<String, String> = emptyMap()
    private var waterfalls: Map<String, WaterfallConfig> = emptyMap()
    /**
     * Stays 0 until loadWaterfalls runs. With the default clock, activePayload then sees a very
     * large age and returns null.
     */
    private var waterfallsLoadedAtMs: Long = 0L

    /**
     * Null collections become empty maps. A lookup after a response with no placements returns
     * null rather than failing.
     */
    fun loadFromInitResponse(
        configVersion: String,
        features: Map<String, Boolean>?,
        placements: List<PlacementConfig>?,
        experiments: Map<String, String>?
    ) {
        this.configVersion = configVersion
        this.features = features ?: emptyMap()
        // associateBy keeps the last config for a repeated placementId, and map iteration follows
        // the order placements were supplied.
        this.placements = placements?.associateBy { it.placementId } ?: emptyMap()
        this.experiments = experiments ?: emptyMap()
    }

    fun loadWaterfalls(configs: List<WaterfallConfig>?, loadedAtMs: Long = System.currentTimeMillis()) {
        // Same rule as placements: a repeated placementId keeps the later waterfall, and a null
        // list clears every waterfall.
        waterfalls = configs?.associateBy { it.placementId } ?: emptyMap()
        waterfallsLoadedAtMs = loadedAtMs
    }

    fun getPlacement(placementId: String): PlacementConfig? = placements[placementId]

    fun getWaterfall(placementId: String): WaterfallConfig? = waterfalls[placementId]

    /**
     * Returns the enabled placement that comes first in supplied order whose adFormat equals the
     * format's value, ignoring case. If none matches, it returns null. Disabled placements are
     * skipped even when their format matches.
     */
    fun getPlacementIdForFormat(adFormat: AdFormat): String? {
        return placements.values
            .firstOrNull { it.enabled && it.adFormat.equals(adFormat.value, ignoreCase = true) }
            ?.placementId
    }

    /**
     * Sorts by the adFormat string as given, so the order is case-sensitive and lexicographic.
     * Placements sharing a format keep their map order.
     */
    fun getPlacements(): List<PlacementConfig> = placements.values.sortedBy { it.adFormat }

    /**
     * A flag missing from the response counts as disabled.
     */
    fun isFeatureEnabled(feature: String): Boolean = features[feature] ?: false

    fun getExperiment(key: String): String? = experiments[key]

    fun getConfigVersion(): String = configVersion

    /** Returns the provider payload while it is still valid relative to when the waterfalls were
     *  loaded; null otherwise. A missing `payloadExpireMs` means 30 minutes; a non-positive one
     *  means the payload is never valid. */
    fun activePayload(provider: WaterfallProvider, nowMs: Long = System.currentTimeMillis()): String? {
        val payload = provider.payload ?: return null
        val expiry = provider.payloadExpireMs ?: 1800000L
        if (expiry <= 0) return null
        // Example: waterfalls loaded at 1,000,000 with no expiry set give a 1,800,000 limit. The
        // payload is returned at 2,799,999 and null from 2,800,000 on. A nowMs earlier than the
        // load time gives a negative age, which passes.
        if (nowMs - waterfallsLoadedAtMs >= expiry) return null
        return payload
    }

    /** Resolved per-placement config. */
    data class PlacementConfig(
        val placementId: String,
        val adFormat: String,
        val cacheTtl: Int = 3600,
        val enabled: Boolean = true,
        val decisionModel: String = "client_mixed",
        val parallelRequestCount: Int = 3,
        val samePriceParallel: Boolean = false,
        val floorPrice: Double = 0.0,
        val cachedOffersNum: Int = 2,
        val loadCap: Int = -1,
        val loadCapIntervalMs: Long = 900000L,
        val loadFailWaitMs: Long = 10000L,
        val hbBidTimeoutMs: Long = 10000L,
        val hbWaitingMs: Long = 2000L,
        val capDay: Int = -1,
        val capHour: Int = -1,
        val pacingMs: Long = -1L,
        val currency: String = "USD",
        val accountCurrency: String = "USD",
        val exchangeRate: Double = 1.0,
        val scenarioRewards: Map<String, ScenarioReward> = emptyMap(),
        val upStatusOverTimeMs: Long = 1800000L
    )

    /** Per-scenario reward attached to a placement. */
    data class ScenarioReward(
        val rewardName: String,
        val rewardAmount: Int
    )

    data class WaterfallConfig(
        val placementId: String,
        val version: Int = 0,
        val providers: List<WaterfallProvider> = emptyList()
    )

    /**
     * One entry in a placement's waterfall. In this object only payload and payloadExpireMs are
     * read, both by activePayload.
     */
    data class WaterfallProvider(
        val providerCode: String,
        val bidMode: String = "static",
        val sortPrice: Double? = null,
        val renderMode: String = "client_sdk",
        val payload: String? = null,
        val placementRef: String? = null,
        val payloadExpireMs: Long? = null,
        val adSourceCacheMs: Long = 3600000L,
        val requestTimeoutMs: Int = 10000,
        /** Per-provider override; -1 when not set. */
        val adDataTimeoutMs: Int = -1,
        val hbTimeoutMs: Int = 2000,
        val capDay: Int = -1,
        val capHour: Int = -1,
        val pacingMs: Long = -1L,
        val requestFailIntervalMs: Long = 0L,
        val bidFailIntervalMs: Long = 0L,
        /** Defaults to `estimated`. */
        val ecpmPrecision: String = "estimated",
        /** 点击补报 URL 模板。 */
        val clickTkUrl: String? = null,
        /** 点击补报延迟下界 (ms)。 */
        val clickTkDelayMinMs: Int = 0,
        /** 点击补报延迟上界 (ms)。 */
        val clickTkDelayMaxMs: Int = 3000,
        /** show 链之 top up 开关，默认 1。 */
        val showTkSwitch: Int = 1,
        /** click 链之 top up 开关，默认 1。 */
        val clickTkSwitch: Int = 1,
        val extras: Map<String, Any> = emptyMap()
    )
}
