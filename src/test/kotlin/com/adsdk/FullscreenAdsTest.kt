package com.adsdk

import android.app.Activity
import android.media.MediaPlayer
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.VideoView
import com.adsdk.adapters.admob.StandInNetworkProvider
import com.adsdk.core.RtbFullscreenActivity
import com.adsdk.listener.AdError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class FullscreenAdsTest {
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Before
    fun init() {
        assertEquals(listOf("success"), initSdk().calls)
    }

    @Test
    fun rewardedProviderAdShowsClicksRewardsAndCapsTheProvider() {
        val recorder = firstCall { MoAdSdk.loadRewarded("rewarded_main", it) }
        assertEquals(listOf("loaded"), recorder.calls)
        assertEquals(ExecutionMode.CLIENT_SDK, recorder.adInfo!!.executionMode)

        val shownBefore = server.shownRecords().size
        MoAdSdk.showRewarded(host, "rewarded_main")
        host.window.decorView.findViewWithTag<View>(StandInNetworkProvider.AD_VIEW_TAG).performClick()
        host.window.decorView.findViewWithTag<View>(StandInNetworkProvider.CLOSE_VIEW_TAG).performClick()
        // The server grants the reward after verifying its token, so it may come after onClosed.
        waitFor { "closed" in recorder.calls && "rewarded:coins:10" in recorder.calls }
        assertEquals(listOf("loaded", "opened", "clicked"), recorder.calls.take(3))
        waitFor { server.shownRecords().size > shownBefore && "/click-topup" in server.assetRequests }
        val record = server.shownRecords().last()
        assertEquals("rewarded_main", record["placementId"].asString)
        assertEquals(5.0, record["shownPrice"].asDouble, 0.0)

        // capDay 1: the only provider of this placement is no longer chosen.
        val again = firstCall { MoAdSdk.loadRewarded("rewarded_main", it) }
        assertEquals(listOf("failed:${AdError.NO_FILL}"), again.calls)
        MoAdSdk.destroyRewarded("rewarded_main")
    }

    @Test
    fun rewardedRtbVideoPlaysInTheFullscreenActivityToItsLocallyGrantedRewardAndEndCard() {
        val recorder = firstCall { MoAdSdk.loadRewarded("rewarded_video", it) }
        assertEquals(listOf("loaded"), recorder.calls)
        assertEquals(ExecutionMode.SERVER_RENDERED, recorder.adInfo!!.executionMode)

        MoAdSdk.showRewarded(host, "rewarded_video")
        waitFor { shadowOf(host).peekNextStartedActivity() != null }
        val fullscreen = Robolectric.buildActivity(RtbFullscreenActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        val root = fullscreen.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val video = shadowOf(root.getChildAt(0) as VideoView)
        video.setDuration(15_000)
        video.onPreparedListener.onPrepared(MediaPlayer())
        video.onCompletionListener.onCompletion(MediaPlayer())
        assertEquals(3, root.childCount) // video, end card, close button
        // Back from the background, the finished video is prepared again but does not play again.
        fullscreen.pause().resume()
        video.onPreparedListener.onPrepared(MediaPlayer())
        assertFalse((root.getChildAt(0) as VideoView).isPlaying)
        fullscreen.pause().stop().destroy()
        // The placement grants locally: the creative's 5 coins at completion, not the server's 50.
        waitFor { "closed" in recorder.calls }
        assertEquals(listOf("loaded", "opened", "rewarded:coins:5", "closed"), recorder.calls)
        waitFor { server.assetRequests.containsAll(listOf("/track/q1", "/track/mid", "/track/q3", "/track/complete", "/track/close")) }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun interstitialRtbImageShowsUntilClosedAndALowBidIsNotChosen() {
        val recorder = firstCall { MoAdSdk.loadInterstitial("interstitial_image", it) }
        assertEquals(listOf("loaded"), recorder.calls)
        assertEquals("rtb", recorder.adInfo!!.provider)
        assertTrue("/image.png" in server.assetRequests)

        MoAdSdk.showInterstitial(host, "interstitial_image")
        waitFor { shadowOf(host).peekNextStartedActivity() != null }
        val fullscreen = Robolectric.buildActivity(RtbFullscreenActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        val root = fullscreen.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        assertTrue(root.getChildAt(0) is ImageView)
        waitFor { "opened" in recorder.calls }
        root.getChildAt(1).performClick() // close button
        assertTrue(fullscreen.get().isFinishing)
        fullscreen.pause().stop().destroy()
        waitFor { "closed" in recorder.calls }
        assertEquals(listOf("loaded", "opened", "closed"), recorder.calls)
        MoAdSdk.destroyInterstitial("interstitial_image")
    }

    @Test
    fun interstitialFailsOverFromAFailingWinnerToItsFallback() {
        val recorder = firstCall { MoAdSdk.loadInterstitial("interstitial_failover", it) }
        assertEquals(listOf("loaded"), recorder.calls)
        assertTrue(StandInNetworkProvider.isReady("int-ok"))
        MoAdSdk.showInterstitial(host, "interstitial_failover")
        host.window.decorView.findViewWithTag<View>(StandInNetworkProvider.CLOSE_VIEW_TAG).performClick()
        waitFor { "closed" in recorder.calls }
        assertEquals(listOf("loaded", "opened", "closed"), recorder.calls)
        MoAdSdk.destroyInterstitial("interstitial_failover")
    }
}
