package com.adsdk.model

/**
 * One provider's bid among the candidates of an [AuctionDecision].
 */
data class BidCandidate(
    val providerCode: String,
    val bidMode: String,
    val renderMode: String,
    val bidPrice: Double = 0.0,
    val sortPrice: Double? = null,
    /** Status of this provider's bid; defaults to `"filled"`. */
    val status: String = "filled",
    val precision: String? = null,
    val errorCode: String? = null,
    val errorMsg: String? = null
)
