/*
 * Callbacks that a banner ad reports for load, failure, click and close.
 */
package com.adsdk.listener

import com.adsdk.model.AdInfo

interface MoAdBannerListener {
    fun onLoaded(adInfo: AdInfo)
    fun onFailed(error: AdError)
    fun onClicked(adInfo: AdInfo)
    fun onClosed(adInfo: AdInfo)
}
