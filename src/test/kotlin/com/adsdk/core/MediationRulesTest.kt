/*
 * Unit tests of the mediation core that need no server. They cover ClientMediation.resolve merging
 * a server bid response with the configured waterfall, DeliveryPolicy load caps, pacing and
 * provider eligibility, ConfigManager payload expiry, and ExecutionCoordinator walking a fallback
 * plan with a scripted provider. Each test starts from a cleared DeliveryPolicy and placement p1,
 * whose waterfall holds one provider, net, priced at 5.0. Clock values are passed in as
 * milliseconds, so cap and pacing windows are checked without waiting.
 */
package com.adsdk.core

import com.adsdk.ExecutionMode
import com.adsdk.model.AuctionDecision
import com.adsdk.model.DeliveryPayload
import com.adsdk.model.FallbackStep
import com.adsdk.model.LoadInstruction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Rules that every load rests on: ordering, ttl and fallbacks, caps and pacing, payload expiry, failover. */
class MediationRulesTest {
    /**
     * A filled, server-rendered image bid from rtb. Tests replace PRICE with a number, and replace
     * the status to make a no-bid.
     */
    private val imageBid = """{"providerCode":"rtb","status":"filled","price":PRICE,"renderMode":"server_rendered",
        "payload":{"creative":{"creativeId":"c1","renderType":"image"}}}"""

    @Before
    fun reset() {
        // DeliveryPolicy keeps its counts across tests, so leftover impressions or failures would
        // change eligibility here.
        DeliveryPolicy.clear()
        ConfigManager.loadFromInitResponse("v1", null, listOf(ConfigManager.PlacementConfig("p1", "interstitial")), null)
        // Waterfall version 7 has net at sortPrice 5.0. Its payloadExpireMs of 5000 and
        // adSourceCacheMs of 3000 give the 3 s ttl asserted below.
        ConfigManager.loadWaterfalls(listOf(ConfigManager.WaterfallConfig("p1", 7, listOf(
            ConfigManager.WaterfallProvider("net", sortPrice = 5.0, placementRef = "ref", payloadExpireMs = 5_000, adSourceCacheMs = 3_000)
        ))))
    }

    /**
     * requestId is left empty in the response. The decision takes its requestId from the argument
     * to resolve instead, as the req assertion shows.
     */
    private fun response(vararg bids: String, ttl: Int = 1800) =
        """{"requestId":"","auctionId":"a1","decisionId":"d1","ttl":$ttl,"s2sBids":[${bids.joinToString(",")}]}"""

    @Test
    fun mediationOrdersByPriceCapsTtlAndChainsTheRestAsFallbacks() {
        // rtb bids 3.0 against net's 5.0, so net wins. The rtb bid becomes the only fallback step,
        // local_0, and both count as candidates.
        val decision = ClientMediation.resolve(response(imageBid.replace("PRICE", "3.0")), "p1", "req")!!
        assertEquals("net", decision.providerCode)
        // net comes from the waterfall, so the decision runs in the client SDK and uses net's
        // placementRef, sortPrice and configVersion.
        assertEquals(ExecutionMode.CLIENT_SDK, decision.executionMode)
        assertEquals("ref", decision.deliveryPayload.loadInstruction!!.placementRef)
        assertEquals(5.0, decision.shownPrice, 0.0)
        assertEquals("req", decision.requestId)
        assertEquals(7, decision.configVersion)
        // The payload expiry of 5 s is capped by adSourceCacheMs of 3 s.
        assertEquals(3L, decision.ttl)
        assertEquals(listOf("local_0" to "rtb"), decision.fallbackPlan.map { it.stepId to it.providerCode })
        assertEquals(2, decision.candidates.size)

        // On equal prices the server's bid stays ahead of the waterfall.
        assertEquals("rtb", ClientMediation.resolve(response(imageBid.replace("PRICE", "5.0")), "p1", "req")!!.providerCode)
    }

    @Test
    fun mediationSkipsNoBidsUnrenderableBidsAndIneligibleProviders() {
        // A no_bid at 9.0 and a filled bid at 8.0 with no payload creative both outbid net. Yet
        // neither wins or is kept as a fallback, which leaves net with an empty plan.
        val noBid = imageBid.replace("PRICE", "9.0").replace("filled", "no_bid")
        val noCreative = """{"providerCode":"rtb2","status":"filled","price":8.0,"renderMode":"server_rendered"}"""
        val decision = ClientMediation.resolve(response(noBid, noCreative), "p1", "req")!!
        assertEquals("net", decision.providerCode)
        assertTrue(decision.fallbackPlan.isEmpty())

        // After one impression for net, a waterfall with capDay 1 makes net ineligible. With only
        // a no-bid left, resolve returns null.
        DeliveryPolicy.recordImpression("p1", "net")
        ConfigManager.loadWaterfalls(listOf(ConfigManager.WaterfallConfig("p1", 1, listOf(
            ConfigManager.WaterfallProvider("net", sortPrice = 5.0, placementRef = "ref", capDay = 1)
        ))))
        assertNull(ClientMediation.resolve(response(noBid), "p1", "req"))
    }

    @Test
    fun placementLoadCapAndPacing() {
        ConfigManager.loadFromInitResponse("v1", null, listOf(
            ConfigManager.PlacementConfig("capped", "banner", loadCap = 2, loadCapIntervalMs = 60_000),
            ConfigManager.PlacementConfig("paced", "banner", pacingMs = 1_000)
        ), null)
        // loadCap 2 per 60000 ms: the loads at 0 and 1 pass and the one at 2 is refused. At 60000
        // the window that opened at 0 has ended, so the load passes again.
        assertEquals(listOf(true, true, false, true), listOf(0L, 1L, 2L, 60_000L).map { DeliveryPolicy.tryStartLoad("capped", it) })
        // pacingMs 1000: the load at 500 is refused, and the one at 1000 passes because the gap is
        // measured from the last started load at 0. So a gap exactly equal to pacingMs is enough,
        // and a refused attempt does not restart the wait.
        assertEquals(listOf(true, false, true), listOf(0L, 500L, 1_000L).map { DeliveryPolicy.tryStartLoad("paced", it) })
        // A placement without config is not limited.
        assertTrue(DeliveryPolicy.tryStartLoad("unknown", 0L))
    }

    @Test
    fun providerCapsPacingAndFailureIntervals() {
        ConfigManager.loadFromInitResponse("v1", null, listOf(ConfigManager.PlacementConfig("p1", "banner", capHour = 3)), null)
        val hourly = ConfigManager.WaterfallProvider("a", capHour = 1)
        // capHour 1 on provider a: one impression at 0 blocks a at 1000, and at 3600000, a full
        // hour later, a is eligible again.
        DeliveryPolicy.recordImpression("p1", "a", 0L)
        assertFalse(DeliveryPolicy.isProviderEligible("p1", hourly, 1_000L))
        assertTrue(DeliveryPolicy.isProviderEligible("p1", hourly, 3_600_000L))

        val paced = ConfigManager.WaterfallProvider("b", pacingMs = 10_000)
        // pacingMs 10000: after an impression at 0, b is still blocked at 9999.
        DeliveryPolicy.recordImpression("p1", "b", 0L)
        assertFalse(DeliveryPolicy.isProviderEligible("p1", paced, 9_999L))
        // The placement's capHour of 3 counts every provider's impressions.
        DeliveryPolicy.recordImpression("p1", "a", 2_000L)
        assertFalse(DeliveryPolicy.isProviderEligible("p1", ConfigManager.WaterfallProvider("c"), 3_000L))

        DeliveryPolicy.clear()
        // A request failure at 0 blocks d until requestFailIntervalMs has passed: it is out at
        // 4999 and back at 5000. A bid failure at 5000 then blocks it for the 1000 ms
        // bidFailIntervalMs, so it is out again at 5500.
        val failing = ConfigManager.WaterfallProvider("d", requestFailIntervalMs = 5_000, bidFailIntervalMs = 1_000)
        DeliveryPolicy.recordRequestFailure("p1", "d", 0L)
        assertFalse(DeliveryPolicy.isProviderEligible("p1", failing, 4_999L))
        assertTrue(DeliveryPolicy.isProviderEligible("p1", failing, 5_000L))
        DeliveryPolicy.recordBidFailure("p1", "d", 5_000L)
        assertFalse(DeliveryPolicy.isProviderEligible("p1", failing, 5_500L))

        // A placement's daily cap counts the last 24 hours only, also of providers not checked since.
        ConfigManager.loadFromInitResponse("v1", null, listOf(ConfigManager.PlacementConfig("daily", "banner", capDay = 1)), null)
        // One impression by a at 0 fills capDay 1 for placement daily. So b is out at 1000 and in
        // again at 86400000, exactly 24 hours later.
        DeliveryPolicy.recordImpression("daily", "a", 0L)
        assertFalse(DeliveryPolicy.isProviderEligible("daily", ConfigManager.WaterfallProvider("b"), 1_000L))
        assertTrue(DeliveryPolicy.isProviderEligible("daily", ConfigManager.WaterfallProvider("b"), 86_400_000L))
    }

    @Test
    fun payloadExpiresRelativeToWaterfallLoad() {
        // Expiry counts from the waterfall load time, not the current time. With the load at
        // 1000000, tok is active at 2799999 and gone at 2800000, so a provider with no
        // payloadExpireMs set expires after 1800000 ms. A payloadExpireMs of 0 gives no payload
        // even at the load time itself.
        val provider = ConfigManager.WaterfallProvider("net", payload = "tok")
        ConfigManager.loadWaterfalls(emptyList(), loadedAtMs = 1_000_000L)
        assertEquals("tok", ConfigManager.activePayload(provider, 2_799_999L))
        assertNull(ConfigManager.activePayload(provider, 2_800_000L))
        assertNull(ConfigManager.activePayload(provider.copy(payloadExpireMs = 0), 1_000_000L))
    }

    /** Loads by placementRef: "ok" fills, "fail" fails, anything else never answers. */
    private object ScriptedProvider : AdProvider {
        override val providerCode = "scripted"
        override val providerType = "SDKProvider"
        override val executionMode = ExecutionMode.CLIENT_SDK
        override val supportsBiddingToken = false
        override val supportsClientLoad = true
        override val supportsServerCreative = false
        override val supportsPaidEvent = false
        /**
         * The else branch never calls the callback, so such a step ends only through the
         * coordinator's load timeout.
         */
        override fun load(loadContext: LoadInstruction, callback: ProviderLoadCallback) = when (loadContext.placementRef) {
            "ok" -> callback.onLoaded()
            "fail" -> callback.onFailed(3, "no fill")
            else -> Unit
        }
        override fun isReady(adUnitId: String) = false
        override fun show(adUnitId: String, host: Any, callback: ProviderShowCallback) = false
        override fun destroy(adUnitId: String) {}
        override fun getBiddingToken(): String? = null
    }

    /**
     * The first ref becomes the primary payload, and the rest become fallback steps local_0,
     * local_1 and so on, in order. All of them use the scripted provider with the same timeout.
     */
    private fun decision(vararg refs: String, timeoutMs: Int = 10_000): AuctionDecision {
        val payloads = refs.map { DeliveryPayload(loadInstruction = LoadInstruction(placementRef = it, timeoutMs = timeoutMs)) }
        return AuctionDecision(
            providerCode = "scripted", placementId = "p1", deliveryPayload = payloads.first(),
            fallbackPlan = payloads.drop(1).mapIndexed { i, p -> FallbackStep("local_$i", ExecutionMode.CLIENT_SDK, "scripted", p) }
        )
    }

    /**
     * Registers and enables the scripted provider, then runs the decision and collects the
     * coordinator callbacks. Only a fill or a total failure releases the latch, not a failover,
     * and the test fails if neither comes within 5 s.
     */
    private fun run(decision: AuctionDecision): List<String> {
        ProviderManager.register(ScriptedProvider)
        ProviderManager.applyConfigurations(listOf(ProviderSdkConfig("scripted", true, emptyMap())))
        val outcome = mutableListOf<String>()
        val done = CountDownLatch(1)
        ExecutionCoordinator.execute(
            decision,
            onFilled = { outcome += "filled:${it.decision.deliveryPayload.loadInstruction!!.placementRef}"; done.countDown() },
            onFailover = { outcome += "failover:${it.stepId}" },
            onAllFailed = { outcome += "failed:$it"; done.countDown() }
        )
        assertTrue(done.await(5, TimeUnit.SECONDS))
        return outcome
    }

    @Test
    fun failoverWalksTheFallbackPlanInOrderAndRecordsProviderFailures() {
        val failing = ConfigManager.WaterfallProvider("scripted", requestFailIntervalMs = 60_000)
        // For fail, fail, ok, fail there are two failovers, then ok fills and the last step is
        // never tried.
        assertEquals(listOf("failover:local_0", "failover:local_1", "filled:ok"), run(decision("fail", "fail", "ok", "fail")))
        // The failures were recorded against scripted for p1, so with a requestFailIntervalMs of
        // 60000 the provider is now ineligible.
        assertFalse(DeliveryPolicy.isProviderEligible("p1", failing))

        // A fail, then a silent step with a 100 ms timeout: one failover, then the silent step
        // times out and the whole run fails with a message ending in load timed out.
        val allFailed = run(decision("fail", "silent", timeoutMs = 100))
        assertEquals("failover:local_0", allFailed[0])
        assertTrue(allFailed[1], allFailed[1].startsWith("failed:") && allFailed[1].endsWith("load timed out"))
        // A provider code that is not registered fails the whole run without any failover
        // callback.
        assertEquals(listOf("failed:Provider nobody is unavailable"), run(decision("ok").copy(providerCode = "nobody")))
    }
}
