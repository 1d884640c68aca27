package com.adsdk.core

/**
 * Client Bidding Provider 接口
 */
interface ClientBiddingAdProvider {
    /**
     * The bid outcome comes back through the callback, not a return value.
     */
    fun requestBid(placementRef: String, timeoutMs: Int, callback: ProviderBidCallback)
}
