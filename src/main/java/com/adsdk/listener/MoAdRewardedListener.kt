/*
 * Rewarded ad callbacks; onRewarded carries the earned Reward together with the AdInfo of the ad
 * that granted it.
 */
package com.adsdk.listener

import com.adsdk.ads.Reward
import com.adsdk.model.AdInfo

interface MoAdRewardedListener {
    fun onLoaded(adInfo: AdInfo)
    fun onFailed(error: AdError)
    fun onOpened(adInfo: AdInfo)
    fun onClicked(adInfo: AdInfo)
    fun onRewarded(reward: Reward, adInfo: AdInfo)
    fun onClosed(adInfo: AdInfo)
}
