package com.adsdk.core

/**
 * Outcome of [ClientBiddingAdProvider.requestBid].
 */
interface ProviderBidCallback {
    fun onSuccess(bid: ProviderBid)
    fun onFailure(errorCode: Int, errorMessage: String)
}
