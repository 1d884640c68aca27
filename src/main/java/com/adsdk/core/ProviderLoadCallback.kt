package com.adsdk.core

/**
 * Outcome of [AdProvider.load]; exactly one of the two is expected per load.
 */
interface ProviderLoadCallback {
    fun onLoaded()
    fun onFailed(errorCode: Int, errorMessage: String)
}
