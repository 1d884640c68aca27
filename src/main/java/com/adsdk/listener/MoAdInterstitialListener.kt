/*
 * Callbacks for an interstitial's lifecycle: load or failure, then open, click and close.
 */
package com.adsdk.listener

import com.adsdk.model.AdInfo

interface MoAdInterstitialListener {
    fun onLoaded(adInfo: AdInfo)
    fun onFailed(error: AdError)
    fun onOpened(adInfo: AdInfo)
    fun onClicked(adInfo: AdInfo)
    fun onClosed(adInfo: AdInfo)
}
