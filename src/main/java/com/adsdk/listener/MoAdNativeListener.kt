/*
 * Native ad callbacks; unlike the others, success delivers the NativeAd itself rather than AdInfo.
 */
package com.adsdk.listener

import com.adsdk.model.AdInfo
import com.adsdk.model.NativeAd

interface MoAdNativeListener {
    fun onLoaded(ad: NativeAd)
    fun onFailed(error: AdError)
    fun onClicked(adInfo: AdInfo)
    fun onClosed(adInfo: AdInfo)
}
