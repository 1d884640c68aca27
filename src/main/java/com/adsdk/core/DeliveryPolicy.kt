package com.adsdk.core

/**
 * Enforces load caps, load pacing, impression caps, impression pacing and failure back-off,
 * keeping all history in memory behind one lock so checks and records see consistent maps.
 */
internal object DeliveryPolicy {
    private const val HOUR_MS = 60L * 60L * 1000L
    private const val DAY_MS = 24L * HOUR_MS
    private val lock = Any()
    /**
     * Load-attempt timestamps per placement id, pruned to the placement's load cap window on each
     * tryStartLoad.
     */
    private val loadAttempts = mutableMapOf<String, MutableList<Long>>()
    /**
     * Impression timestamps keyed by "placementId:providerCode", which lets placement caps gather
     * every provider's list by prefix.
     */
    private val impressions = mutableMapOf<String, MutableList<Long>>()
    private val lastPlacementRequest = mutableMapOf<String, Long>()
    private val lastProviderImpression = mutableMapOf<String, Long>()
    private val lastRequestFailure = mutableMapOf<String, Long>()
    private val lastBidFailure = mutableMapOf<String, Long>()

    /**
     * Returns true for unknown placements; an attempt is recorded only when the load is allowed,
     * so refused attempts never count against the cap.
     */
    fun tryStartLoad(placementId: String, nowMs: Long = System.currentTimeMillis()): Boolean {
        synchronized(lock) {
            val placement = ConfigManager.getPlacement(placementId) ?: return true
            val attempts = loadAttempts.getOrPut(placementId) { mutableListOf() }
            // Pruning happens before the cap check, so with loadCap 3 and a 60000 ms window, an
            // attempt at 0 stops counting once now reaches 60000.
            attempts.removeAll { nowMs - it >= placement.loadCapIntervalMs }
            // A negative loadCap disables the cap, and a loadCap of 0 refuses every load.
            if (placement.loadCap >= 0 && attempts.size >= placement.loadCap) return false
            val last = lastPlacementRequest[placementId]
            // Pacing compares against the last allowed request only; a negative pacingMs turns it
            // off.
            if (placement.pacingMs >= 0 && last != null && nowMs - last < placement.pacingMs) {
                return false
            }
            attempts.add(nowMs)
            lastPlacementRequest[placementId] = nowMs
            return true
        }
    }

    fun isProviderEligible(
        placementId: String,
        provider: ConfigManager.WaterfallProvider,
        nowMs: Long = System.currentTimeMillis()
    ): Boolean {
        synchronized(lock) {
            val key = "$placementId:${provider.providerCode}"
            val values = impressions.getOrPut(key) { mutableListOf() }
            // Only this provider's list is pruned here, so lists for other providers under the
            // placement may hold stale entries.
            values.removeAll { nowMs - it >= DAY_MS }
            val placement = ConfigManager.getPlacement(placementId)
            // Placement caps count the last day's impressions from every provider whose key starts
            // with this placement id.
            val placementValues = impressions.filterKeys { it.startsWith("$placementId:") }.values.flatten()
                .filter { nowMs - it < DAY_MS }
            // A negative cap disables that limit.
            if (provider.capDay >= 0 && values.size >= provider.capDay) return false
            if (provider.capHour >= 0 && values.count { nowMs - it < HOUR_MS } >= provider.capHour) return false
            if (placement != null && placement.capDay >= 0 && placementValues.size >= placement.capDay) return false
            if (placement != null && placement.capHour >= 0 && placementValues.count { nowMs - it < HOUR_MS } >= placement.capHour) return false
            val lastImpression = lastProviderImpression[key]
            val requestFailure = lastRequestFailure[key]
            val bidFailure = lastBidFailure[key]
            // Failure back-off is skipped when its interval is zero or negative; with
            // requestFailIntervalMs 30000, a failure at 100000 and now at 120000, 20000 < 30000
            // makes the provider ineligible.
            return (provider.pacingMs < 0 || lastImpression == null || nowMs - lastImpression >= provider.pacingMs) &&
                (provider.requestFailIntervalMs <= 0 || requestFailure == null || nowMs - requestFailure >= provider.requestFailIntervalMs) &&
                (provider.bidFailIntervalMs <= 0 || bidFailure == null || nowMs - bidFailure >= provider.bidFailIntervalMs)
        }
    }

    /**
     * Feeds both the day and hour caps and the provider pacing check.
     */
    fun recordImpression(placementId: String, providerCode: String, nowMs: Long = System.currentTimeMillis()) {
        synchronized(lock) {
            val key = "$placementId:$providerCode"
            impressions.getOrPut(key) { mutableListOf() }.add(nowMs)
            lastProviderImpression[key] = nowMs
        }
    }

    fun recordRequestFailure(
        placementId: String,
        providerCode: String,
        nowMs: Long = System.currentTimeMillis()
    ) {
        synchronized(lock) {
            // Blank ids are ignored, so no back-off is recorded for them.
            if (placementId.isNotBlank() && providerCode.isNotBlank()) {
                lastRequestFailure["$placementId:$providerCode"] = nowMs
            }
        }
    }

    fun recordBidFailure(
        placementId: String,
        providerCode: String,
        nowMs: Long = System.currentTimeMillis()
    ) {
        synchronized(lock) {
            if (placementId.isNotBlank() && providerCode.isNotBlank()) {
                lastBidFailure["$placementId:$providerCode"] = nowMs
            }
        }
    }

    /**
     * Empties every map, resetting all caps, pacing and back-off state at once.
     */
    internal fun clear() {
        synchronized(lock) {
            loadAttempts.clear()
            impressions.clear()
            lastPlacementRequest.clear()
            lastProviderImpression.clear()
            lastRequestFailure.clear()
            lastBidFailure.clear()
        }
    }
}
