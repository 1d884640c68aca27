package com.adsdk.model

import com.adsdk.ExecutionMode
import com.google.gson.annotations.SerializedName

/**
 * AuctionDecision parsed from backend auction result.
 */
data class AuctionDecision(
    val decisionId: String = "",
    val requestId: String = "",
    val auctionId: String = "",
    @SerializedName("providerCode", alternate = ["provider"]) val providerCode: String = "",
    val providerType: String = "",
    val executionMode: ExecutionMode = ExecutionMode.CLIENT_SDK,
    val deliveryPayload: DeliveryPayload = DeliveryPayload(),
    val rewardPolicy: RewardPolicy? = null,
    val fallbackPlan: List<FallbackStep> = emptyList(),
    val ttl: Long = 3600,
    val shownPrice: Double = 0.0,
    val shownBidToken: String? = null,
    val shownPrecision: String? = null,
    val bidMode: String? = null,
    val configVersion: Int = 0,
    val candidates: List<BidCandidate> = emptyList(),
    val placementId: String = ""
)
