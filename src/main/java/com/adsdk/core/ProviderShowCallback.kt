package com.adsdk.core

/**
 * Events of a provider ad while it is shown or attached.
 */
interface ProviderShowCallback {
    fun onOpened()
    fun onImpression()
    fun onClicked()
    fun onRewarded(rewardType: String, rewardAmount: Int)
    fun onPaidEvent(ecpm: Double, currency: String)
    fun onClosed()
    fun onFailed(errorCode: Int, errorMessage: String)
}
