package com.adsdk

import android.app.Activity
import android.media.MediaPlayer
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.VideoView
import com.adsdk.ads.BannerSize
import com.adsdk.core.EventReporter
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
class BannerAndNativeTest {
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val container = FrameLayout(host).also { host.setContentView(it) }

    @Before
    fun init() {
        assertEquals(listOf("success"), initSdk().calls)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun rtbBannersLoadImageOnAttachHtmlOnceItsPageIsVisibleAndVideoOnceOnly() {
        val image = Recorder()
        MoAdSdk.createBanner(container, "banner_image", BannerSize(320, 50), listener = image)
        waitFor { image.calls.isNotEmpty() }
        assertEquals(listOf("loaded"), image.calls)
        assertTrue(container.getChildAt(0) is ImageView)
        MoAdSdk.destroyBanner("banner_image")

        val recorder = Recorder()
        MoAdSdk.createBanner(container, "banner_html", BannerSize(320, 50), listener = recorder)
        waitFor { container.childCount == 1 }
        val web = container.getChildAt(0) as WebView
        shadowOf(web).webViewClient.onPageCommitVisible(web, server.assetsUrl + "/page.html")
        assertEquals(listOf("loaded"), recorder.calls)
        assertTrue("/page.html" in server.assetRequests)
        MoAdSdk.destroyBanner("banner_html")
        assertEquals(0, container.childCount)

        // A video prepared again, as when its surface comes back from the background, fills once.
        val video = Recorder()
        MoAdSdk.createBanner(container, "banner_video", BannerSize(320, 50), listener = video)
        waitFor { container.childCount == 1 }
        val player = shadowOf(container.getChildAt(0) as VideoView)
        repeat(2) { player.onPreparedListener.onPrepared(MediaPlayer()) }
        assertEquals(listOf("loaded"), video.calls)
        MoAdSdk.destroyBanner("banner_video")
    }

    @Test
    fun clientBiddingBannerWinsWithItsBidAttachesAndReportsClicks() {
        val recorder = Recorder()
        val shownBefore = server.shownRecords().size
        MoAdSdk.createBanner(container, "banner_bidding", BannerSize(320, 50), listener = recorder)
        waitFor { recorder.calls.isNotEmpty() }
        assertEquals(listOf("loaded"), recorder.calls)
        container.getChildAt(0).performClick()
        assertEquals(listOf("loaded", "clicked"), recorder.calls)
        waitFor { server.shownRecords().size > shownBefore }
        val record = server.shownRecords().last()
        assertEquals(3.5, record["shownPrice"].asDouble, 0.0)
        assertEquals("bid-token-banner", record["shownBidToken"].asString)
        MoAdSdk.destroyBanner("banner_bidding")
        assertEquals(0, container.childCount)
    }

    @Test
    fun nativeAdLoadsBindsReportsClicksAndUnbinds() {
        val recorder = firstCall { MoAdSdk.loadNative("native_main", it) }
        assertEquals(listOf("loaded"), recorder.calls)
        val ad = recorder.nativeAd!!
        assertEquals("Stand-in native ad", ad.title)
        assertEquals("Open", ad.callToAction)

        val cta = Button(host)
        MoAdSdk.bindNativeView(ad, container, listOf(cta))
        cta.performClick()
        assertEquals(listOf("loaded", "clicked"), recorder.calls)
        EventReporter.flush()
        assertEquals("native_main", server.events().last { it["event"].asString == "click" }["placementId"].asString)
        MoAdSdk.unbindNativeView(ad)
        assertFalse(cta.hasOnClickListeners())
        MoAdSdk.destroyNative("native_main")
    }
}
