package com.adsdk.model

/**
 * Instruction object describing a specific ad load.
 */
data class LoadInstruction(
    val loadId: String = "",
    val providerCode: String = "",
    val placementRef: String = "",
    val timeoutMs: Int = 10000,
    val biddingTokenRequired: Boolean = false,
    val payload: String? = null,
    val payloadExpireMs: Long? = null,
    val fallbackAllowed: Boolean = false,
    val requireHostReady: Boolean = true,
    val extras: Map<String, Any> = emptyMap()
)
