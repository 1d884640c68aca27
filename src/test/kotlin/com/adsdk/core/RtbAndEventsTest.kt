package com.adsdk.core

import com.adsdk.ExecutionMode
import com.adsdk.initSdk
import com.adsdk.model.AuctionDecision
import com.adsdk.model.Creative
import com.adsdk.model.DeliveryPayload
import com.adsdk.model.TrackingUrls
import com.adsdk.network.ApiClient
import com.adsdk.server
import com.adsdk.waitFor
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.ServerSocket
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class RtbAndEventsTest {
    /**
     * A valid 320x480 image creative with HTTPS image and click URLs. Each check below changes one
     * field to hit one rule.
     */
    private val image = Creative("c1", "image", width = 320, height = 480, imageUrl = "https://cdn.test/a.png", clickUrl = "https://cdn.test/c")

    @Test
    fun creativeValidationRules() {
        assertNull(RtbCreativeRenderer.validate(image))
        assertEquals("Rewarded RTB requires a video creative", RtbCreativeRenderer.validate(image, rewarded = true))
        assertEquals("HTTPS clickUrl is required", RtbCreativeRenderer.validate(image.copy(clickUrl = "http://cdn.test/c")))
        assertEquals("Tracking URLs must use HTTPS",
            RtbCreativeRenderer.validate(image.copy(tracking = TrackingUrls(midpoint = "http://cdn.test/m"))))
        assertEquals("Video duration is required",
            RtbCreativeRenderer.validate(image.copy(renderType = "video", videoUrl = "https://cdn.test/v.mp4")))
        assertNull(RtbCreativeRenderer.validate(image.copy(renderType = "html", imageUrl = null, adMarkup = "<p>ad</p>")))
        // An HTTPS URL that carries user info is rejected.
        assertFalse(RtbCreativeRenderer.isValidHttpsUrl("https://user@cdn.test/a"))
        // Allowed MIME types depend on the render type: text/html passes for end_card, and
        // image/png fails for video.
        assertTrue(RtbCreativeRenderer.isAllowedMimeType("end_card", "text/html"))
        assertFalse(RtbCreativeRenderer.isAllowedMimeType("video", "image/png"))
    }

    @Test
    fun preparedAssetsMustComeOverHttpsWithTheirRenderTypesMime() {
        initSdk()
        // Runs prepare on a fresh decision and waits for either callback. It returns "ok" on
        // success, or the error message otherwise.
        fun prepare(creative: Creative): String? {
            var outcome: String? = null
            val decision = AuctionDecision(decisionId = UUID.randomUUID().toString(), executionMode = ExecutionMode.SERVER_RENDERED,
                deliveryPayload = DeliveryPayload(creative = creative))
            RtbCreativeRenderer.prepare(decision, false, { outcome = "ok" }, { outcome = it })
            waitFor { outcome != null }
            return outcome
        }
        assertEquals("ok", prepare(image.copy(imageUrl = server.assetsUrl + "/image.png")))
        // The asset served as text/html does not match an image creative, so preparation fails on
        // its MIME type.
        assertEquals("RTB asset preparation failed: Unexpected asset MIME type: text/html",
            prepare(image.copy(imageUrl = server.assetsUrl + "/page.html")))
        // The same image asset over http fails on the scheme rule instead.
        assertEquals("HTTPS image URL or valid HTML adMarkup is required",
            prepare(image.copy(imageUrl = server.assetsUrl.replace("https", "http") + "/image.png")))
    }

    private fun event(name: String, properties: Map<String, Any?>? = null) = EventReporter.AdEvent(
        eventId = UUID.randomUUID().toString(), event = name, decisionId = "d", executionMode = "CLIENT_SDK",
        timestamp = 0L, properties = properties
    )

    @Test
    fun eventsAreNormalizedToCanonicalNames() {
        // fill becomes sdk_load_success and no_fill becomes sdk_load_fail. paid becomes
        // paid_event, with its ecpm property renamed to revenue, and opened has no canonical name,
        // so normalize returns null.
        assertEquals("sdk_load_success", EventReporter.normalize(event("fill"))!!.event)
        assertEquals("sdk_load_fail", EventReporter.normalize(event("no_fill"))!!.event)
        val paid = EventReporter.normalize(event("paid", mapOf("ecpm" to 2.5)))!!
        assertEquals("paid_event" to mapOf("revenue" to 2.5), paid.event to paid.properties)
        assertNull(EventReporter.normalize(event("opened")))
    }

    @Test
    fun aFullBatchIsSentAtOnceAndAFailedOneWaitsOnDiskWithBackoff() {
        initSdk()
        val batchId = UUID.randomUUID().toString()
        // All twenty events share one decisionId, so the server's count can pick them out from
        // events sent by other tests.
        repeat(20) { EventReporter.report(event("impression").copy(decisionId = batchId)) }
        waitFor { server.events().count { it["decisionId"].asString == batchId } == 20 }

        // Binding port 0 and then closing the socket gives a local port with nothing listening, so
        // any send to it fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        ApiClient.configure("http://127.0.0.1:$closedPort", "demo-app", "demo-app-key", "1.0.0", "Android", ApiClient.ENCRYPTED)
        // before is taken ahead of the report, so retryAt minus before is at least the backoff
        // that the failed send added.
        val before = System.currentTimeMillis()
        EventReporter.report(event("click").copy(decisionId = "failed-$batchId"))
        EventReporter.flush()
        // Failed events are kept in this file under the app's filesDir, so they survive until a
        // later flush.
        val queue = File(RuntimeEnvironment.getApplication().filesDir, "adsdk_events_queue.json")
        val stored = JsonParser.parseString(queue.readText()).asJsonArray.map { it.asJsonObject }
            .single { it["decisionId"].asString == "failed-$batchId" }
        assertTrue(stored["retryAt"].asLong - before >= 10_000L)

        // Back on a working server, the event waits for its retry time instead of going at once.
        initSdk()
        EventReporter.flush()
        assertTrue(server.events().none { it["decisionId"].asString == "failed-$batchId" })
        assertTrue(queue.readText().contains("failed-$batchId"))
    }
}
