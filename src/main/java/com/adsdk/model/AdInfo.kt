/*
 * Data class whose properties are all read-only, holding one ad's identifiers, provider, execution
 * mode and timing; ecpm and currency default to null when omitted.
 */
package com.adsdk.model

import com.adsdk.ExecutionMode

data class AdInfo(
    val decisionId: String,
    val placementId: String,
    val adFormat: String,
    val requestId: String,
    val auctionId: String,
    val provider: String,
    val providerType: String,
    val executionMode: ExecutionMode,
    val ecpm: Double? = null,
    val currency: String? = null,
    val loadTime: Long,
    val ttl: Long
)
