package com.adsdk.example

import android.app.Activity
import android.os.Bundle
import com.adsdk.AdFormat
import com.adsdk.MoAdSdk
import com.adsdk.MoAdSdkOptions
import com.adsdk.ads.Reward
import com.adsdk.listener.AdError
import com.adsdk.listener.MoAdInitListener
import com.adsdk.listener.MoAdRewardedListener
import com.adsdk.model.AdInfo

/** What an app writes: initialize the SDK, then load a rewarded ad and show it once it has loaded. */
class ExampleActivity : Activity() {
    companion object {
        const val EXTRA_BASE_URL = "baseUrl"
        val log = mutableListOf<String>()
    }

    override fun onDestroy() {
        MoAdSdk.getConfiguredPlacementId(AdFormat.REWARDED)?.let(MoAdSdk::destroyRewarded)
        super.onDestroy()
    }

    private fun print(line: String) {
        log += line
        println("example: $line")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Here the SDK talks to the ad server stand-in; an app leaves the base URL alone.
        intent.getStringExtra(EXTRA_BASE_URL)?.let(MoAdSdk::setBaseUrl)
        MoAdSdk.init(this, "demo-app", "demo-app-key", MoAdSdkOptions(userId = "user-1"), object : MoAdInitListener {
            override fun onSuccess() {
                print("init success")
                loadAndShowRewarded()
            }

            override fun onFailure(error: AdError) = print("init failed: ${error.code} ${error.message}")
        })
    }

    private fun loadAndShowRewarded() {
        val placementId = MoAdSdk.getConfiguredPlacementId(AdFormat.REWARDED) ?: return print("no rewarded placement")
        MoAdSdk.loadRewarded(placementId, object : MoAdRewardedListener {
            override fun onLoaded(adInfo: AdInfo) {
                print("loaded $placementId from ${adInfo.provider}")
                MoAdSdk.showRewarded(this@ExampleActivity, placementId)
            }

            override fun onFailed(error: AdError) = print("failed: ${error.code} ${error.message}")
            override fun onOpened(adInfo: AdInfo) = print("opened")
            override fun onClicked(adInfo: AdInfo) = print("clicked")
            override fun onRewarded(reward: Reward, adInfo: AdInfo) = print("rewarded ${reward.rewardAmount} ${reward.rewardType}")
            // The server grants the reward after verifying it, possibly after onClosed; destroying the ad
            // drops callbacks still on their way, so the app destroys it only when it leaves the screen.
            override fun onClosed(adInfo: AdInfo) = print("closed")
        })
    }
}
