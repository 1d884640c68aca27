/*
 * Loads and shows one interstitial placement per instance, driven by a state field that moves from
 * IDLE through LOADING, LOADED and SHOWING to CLOSED or back to IDLE, and ends in DESTROYED.
 * loadAd checks the SDK and the current state and asks DeliveryPolicy for permission. It then
 * either reuses a cached client-SDK decision or runs an auction on a background executor: request,
 * signature check, ClientMediation, then ExecutionCoordinator, whose fill reaches onAdFilled. show
 * hands the loaded decision either to RtbCreativeRenderer or to a ProviderManager provider, and
 * turns their callbacks into listener calls, analytics events and tracking pings. Every listener
 * call is posted to the main looper, so callers receive results on the UI thread whichever thread
 * produced them.
 */
package com.adsdk.ads

import android.os.Handler
import android.os.Looper
import com.adsdk.AdFormat
import com.adsdk.AdState
import com.adsdk.ExecutionMode
import com.adsdk.MoAdSdk
import com.adsdk.core.AdRequestBuilder
import com.adsdk.core.BidReporter
import com.adsdk.core.CacheManager
import com.adsdk.core.ClientMediation
import com.adsdk.core.DeliveryPolicy
import com.adsdk.core.EventReporter
import com.adsdk.core.ExecutionCoordinator
import com.adsdk.core.ProviderManager
import com.adsdk.core.ProviderShowCallback
import com.adsdk.core.ProviderTracking
import com.adsdk.core.RtbCreativeRenderer
import com.adsdk.core.SdkExecutors
import com.adsdk.core.SessionManager
import com.adsdk.listener.AdError
import com.adsdk.listener.MoAdInterstitialListener
import com.adsdk.model.AdInfo
import com.adsdk.model.AuctionDecision
import com.adsdk.network.ApiClient
import com.google.gson.Gson
import java.util.UUID

/**
 * 插屏广告类，负责插屏广告的加载与展示。
 *
 * 使用示例：
 * ```kotlin
 * val interstitialAd = InterstitialAd("placement_id")
 * interstitialAd.loadAd(object : MoAdInterstitialListener {
 *     override fun onLoaded(adInfo: AdInfo) {
 *         interstitialAd.show(activity)
 *     }
 *     ...
 * })
 * ```
 *
 * @param placementId 广告位 ID
 */
class InterstitialAd(private val placementId: String) {

    /**
     * Every listener callback goes through this handler, so results from the background executor
     * or provider callbacks reach the listener on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val gson = Gson()

    /**
     * Volatile because the posted runnables read it when they run rather than when they are
     * posted; after destroy nulls it, callbacks that are still queued are dropped.
     */
    @Volatile
    private var listener: MoAdInterstitialListener? = null
    /**
     * Written from the caller thread, the background executor and provider callbacks; only
     * destroy, fail and onAdFilled hold the instance lock while changing it.
     */
    @Volatile
    private var state: AdState = AdState.IDLE

    /**
     * The decision that was last filled. show, event reporting and releaseDecision read it, and
     * fail attaches it to load-failure events.
     */
    private var currentDecision: AuctionDecision? = null
    private var currentAdInfo: AdInfo? = null
    private var requestId: String = ""
    private var decisionId: String = ""
    private var auctionId: String = ""
    /**
     * Null until the first impression of the current load. reportImpression uses it as a once-only
     * guard, and every event sent after the impression carries it.
     */
    private var showId: String? = null

    /**
     * 加载插屏广告。
     *
     * @param listener 广告回调
     */
    fun loadAd(listener: MoAdInterstitialListener) {
        // Stored before any check so that even a rejected call, including one on a destroyed ad,
        // reports its error to this listener.
        this.listener = listener

        if (!MoAdSdk.isInitialized()) {
            notifyError(AdError.notInitialized())
            return
        }

        // Only IDLE and CLOSED fall through to the else branch and may start a load; every other
        // state is refused with an error and no state change.
        when (state) {
            AdState.LOADING -> {
                notifyError(AdError.loadInProgress())
                return
            }
            AdState.LOADED -> {
                notifyError(AdError.loadInProgress("Already loaded"))
                return
            }
            AdState.SHOWING -> {
                notifyError(AdError.loadInProgress("Ad showing"))
                return
            }
            AdState.DESTROYED -> {
                notifyError(AdError.adDestroyed())
                return
            }
            else -> {}
        }

        // The cap is asked only after the state checks pass, and a refusal leaves the state
        // unchanged, so the caller can try again later.
        if (!DeliveryPolicy.tryStartLoad(placementId)) {
            notifyError(AdError.noFill("Placement load cap or pacing reached"))
            return
        }

        state = AdState.LOADING
        requestId = UUID.randomUUID().toString()
        // Clearing showId lets the next shown ad report its own impression.
        showId = null
        val format = AdFormat.INTERSTITIAL
        val cacheKey = AdRequestBuilder.cacheKey(placementId, format)

        // A cached client-SDK decision is reused only while its provider still holds a ready ad.
        CacheManager.getCreative(cacheKey)?.let { cached ->
            val cachedDecision = runCatching {
                // A payload that cannot be parsed becomes null and is treated like a provider that
                // is not ready, so the entry is invalidated below.
                gson.fromJson(cached.payloadJson, AuctionDecision::class.java)
            }.getOrNull()
            val instruction = cachedDecision?.deliveryPayload?.loadInstruction
            // Readiness also requires CLIENT_SDK, so a cached SERVER_RENDERED decision is never
            // reused here and is always invalidated.
            val providerReady = cachedDecision != null &&
                cachedDecision.executionMode == ExecutionMode.CLIENT_SDK &&
                instruction != null &&
                ProviderManager.getProvider(cachedDecision.providerCode)?.isReady(instruction.placementRef) == true
            if (cachedDecision != null && providerReady) {
                decisionId = cached.decisionId
                auctionId = cached.auctionId
                // A cache hit fills synchronously on the calling thread and sends no auction
                // request and no audit report.
                onAdFilled(cachedDecision)
                return
            }
            CacheManager.invalidateCreative(cacheKey)
        }

        // Returns whether the task was queued. Everything in the block runs on a background thread
        // and ends either in onAdFilled or in fail.
        val submitted = SdkExecutors.execute {
            try {
                val auctionRequest = AdRequestBuilder.build(placementId, format, requestId)
                // A blocking call, which is allowed only because this code runs off the main
                // thread.
                val response = ApiClient.requestAd(auctionRequest.plainJson, requestId).execute()
                val plainJson = ApiClient.extractPlainJson(response)

                if (plainJson == null) {
                    fail(AdError.noFill())
                    return@execute
                }

                if (!ApiClient.verifyResponseSign(response, plainJson)) {
                    fail(AdError.invalidSignature())
                    return@execute
                }

                // A reply whose non-null "code" key is set counts as a server-side refusal; for
                // example {"code": 1} with no message fails as noFill("No fill").
                val errorMap = gson.fromJson(plainJson, Map::class.java)
                if (errorMap.containsKey("code") && errorMap["code"] != null) {
                    val message = errorMap["message"] as? String ?: "No fill"
                    fail(AdError.noFill(message))
                    return@execute
                }

                // A null result means the local auction found no candidate it could use.
                val decision = ClientMediation.resolve(plainJson, placementId, requestId)
                if (decision == null) {
                    fail(AdError.noFill("No eligible local auction candidate"))
                    return@execute
                }
                decisionId = decision.decisionId
                auctionId = decision.auctionId
                EventReporter.reportAuctionAudit(decision, placementId, format.value, auctionRequest.sessionId)

                // The coordinator tries the decision's steps. Each failover is reported with its
                // stepId, and a fill is cached before onAdFilled so that a later loadAd can reuse
                // it.
                ExecutionCoordinator.execute(
                    decision = decision,
                    onFilled = { result ->
                        CacheManager.putCreative(
                            CacheManager.CreativeCacheEntry(
                                cacheKey = cacheKey,
                                placementId = placementId,
                                adFormat = format.value,
                                executionMode = result.decision.executionMode.name,
                                payloadJson = gson.toJson(result.decision),
                                loadTime = System.currentTimeMillis(),
                                expireAt = System.currentTimeMillis() + decision.ttl * 1000,
                                decisionId = result.decision.decisionId,
                                auctionId = result.decision.auctionId
                            )
                        )
                        onAdFilled(result.decision)
                    },
                    onFailover = { step ->
                        fireEvent("failover", decision, auctionRequest.sessionId, format, mapOf("stepId" to step.stepId))
                    },
                    onAllFailed = { message -> fail(AdError.noFill(message)) }
                )
            } catch (e: Exception) {
                // Any exception from the request, parsing or mediation ends up here and returns
                // the state to IDLE through fail.
                fail(AdError.networkError(e.message ?: "Request failed"))
            }
        }

        // With a full queue nothing runs, so fail must be called here or the state would stay
        // LOADING for good.
        if (!submitted) {
            fail(AdError.loadInProgress("SDK background queue is full"))
        }
    }

    /**
     * Runs either on the caller thread after a cache hit or on a worker thread after a fill;
     * holding the lock orders it against destroy.
     */
    @Synchronized
    private fun onAdFilled(decision: AuctionDecision) {
        // An ad destroyed while loading must not become LOADED, so the fresh provider ad or
        // creative is released instead of being kept.
        if (state == AdState.DESTROYED) {
            releaseDecision(decision)
            return
        }
        currentDecision = decision
        currentAdInfo = AdInfo(
            decisionId = decision.decisionId,
            placementId = placementId,
            adFormat = AdFormat.INTERSTITIAL.value,
            requestId = requestId,
            auctionId = decision.auctionId,
            provider = decision.providerCode,
            providerType = decision.providerType,
            executionMode = decision.executionMode,
            loadTime = System.currentTimeMillis(),
            ttl = decision.ttl
        )
        state = AdState.LOADED
        fireEvent("fill", decision, SessionManager.getOrCreateSessionId(), AdFormat.INTERSTITIAL)
        // The listener is read only when the runnable runs, so a destroy that happens before then
        // means onLoaded is never delivered.
        mainHandler.post { listener?.onLoaded(currentAdInfo!!) }
    }

    /**
     * Error code NO_FILL is reported as "no_fill" and every other code as "load_fail". A destroyed ad
     * stays DESTROYED so that a late failure cannot revive it.
     */
    @Synchronized
    private fun fail(error: AdError) {
        if (state == AdState.DESTROYED) return
        // A load failure always returns to IDLE, which lets the caller call loadAd again.
        state = AdState.IDLE
        // fireEvent ignores a null decision, so failures before any fill send no event, though the
        // error is still delivered.
        fireEvent(
            if (error.code == AdError.NO_FILL) "no_fill" else "load_fail",
            currentDecision,
            SessionManager.getOrCreateSessionId(),
            AdFormat.INTERSTITIAL,
            mapOf("errorCode" to error.code.toString())
        )
        notifyError(error)
    }

    /**
     * 展示插屏广告。
     *
     * @param host 展示容器
     */
    fun show(host: Any) {
        // Only a LOADED ad may be shown; SHOWING, CLOSED and every other state get adNotReady.
        if (state != AdState.LOADED) {
            notifyError(AdError.adNotReady())
            return
        }

        val info = currentAdInfo ?: return
        val decision = currentDecision ?: return
        // Server-rendered creatives are drawn by the SDK itself, while every other mode needs a
        // provider and its placementRef.
        if (decision.executionMode == ExecutionMode.SERVER_RENDERED) {
            showRtb(host, decision, info)
            return
        }
        val loadInstruction = decision.deliveryPayload.loadInstruction
        val provider = ProviderManager.getProvider(decision.providerCode)
        if (loadInstruction == null || provider == null) {
            notifyError(AdError.adNotReady("Provider ad is unavailable"))
            return
        }
        // Set before provider.show so that callbacks fired during the call, and repeated show
        // calls, see SHOWING.
        state = AdState.SHOWING

        val shown = provider.show(loadInstruction.placementRef, host, object : ProviderShowCallback {
            // reportImpression sends only the first impression of a load even if the provider
            // calls this more than once.
            override fun onImpression() = reportImpression()

            override fun onOpened() {
                mainHandler.post { listener?.onOpened(info) }
                fireEvent("opened", currentDecision, SessionManager.getOrCreateSessionId(), AdFormat.INTERSTITIAL)
            }

            override fun onClicked() {
                mainHandler.post { listener?.onClicked(info) }
                fireEvent("click", currentDecision, SessionManager.getOrCreateSessionId(), AdFormat.INTERSTITIAL)
                // Client-SDK clicks also go to ProviderTracking in addition to the analytics
                // event.
                ProviderTracking.fireClick(placementId, decision.providerCode)
            }

            // Interstitials give no reward, so reward callbacks are ignored.
            override fun onRewarded(rewardType: String, rewardAmount: Int) {}

            override fun onPaidEvent(ecpm: Double, currency: String) {
                fireEvent(
                    "paid",
                    currentDecision,
                    SessionManager.getOrCreateSessionId(),
                    AdFormat.INTERSTITIAL,
                    mapOf("ecpm" to ecpm, "currency" to currency)
                )
            }

            override fun onClosed() {
                // A shown ad cannot be reused, so its cache entry is dropped. CLOSED falls into
                // loadAd's else branch, which allows a new load. A destroyed ad stays DESTROYED.
                invalidateCurrentCache()
                // The state is set only when the ad is not destroyed, so a close that arrives
                // after destroy cannot revive it.
                if (state != AdState.DESTROYED) state = AdState.CLOSED
                mainHandler.post { listener?.onClosed(info) }
                fireEvent("close", currentDecision, SessionManager.getOrCreateSessionId(), AdFormat.INTERSTITIAL)
            }

            override fun onFailed(errorCode: Int, errorMessage: String) {
                invalidateCurrentCache()
                // Going back to IDLE lets the caller load again after a show failure, unless the ad
                // was destroyed.
                if (state != AdState.DESTROYED) state = AdState.IDLE
                fireEvent(
                    "show_failure",
                    currentDecision,
                    SessionManager.getOrCreateSessionId(),
                    AdFormat.INTERSTITIAL,
                    mapOf("errorCode" to errorCode, "errorMessage" to errorMessage)
                )
                notifyError(AdError.showFailed(errorMessage))
            }
        })
        // A refused show returns to LOADED, so the same ad can be shown again later.
        if (!shown) {
            state = AdState.LOADED
            notifyError(AdError.adNotReady("Provider ad is not ready"))
        }
    }

    /**
     * 销毁插屏广告对象。
     */
    @Synchronized
    fun destroy() {
        // Calling destroy twice does nothing the second time. The cache entry is removed and the
        // decision released before the state changes, so no cached decision survives the instance.
        if (state == AdState.DESTROYED) return
        invalidateCurrentCache()
        currentDecision?.let { releaseDecision(it) }
        state = AdState.DESTROYED
        currentDecision = null
        currentAdInfo = null
        // Listener callbacks that are already posted find a null listener and are skipped.
        listener = null
    }

    /**
     * Frees whatever backs a decision: an SDK-rendered creative, or the provider ad identified by
     * its placementRef; a decision with no load instruction has nothing to free.
     */
    private fun releaseDecision(decision: AuctionDecision) {
        if (decision.executionMode == ExecutionMode.SERVER_RENDERED) {
            RtbCreativeRenderer.release(decision)
            return
        }
        val instruction = decision.deliveryPayload.loadInstruction ?: return
        ProviderManager.getProvider(decision.providerCode)?.destroy(instruction.placementRef)
    }

    private fun showRtb(host: Any, decision: AuctionDecision, info: AdInfo) {
        // Set before rendering so that synchronous callbacks from the renderer and repeated show
        // calls see SHOWING.
        state = AdState.SHOWING
        val shown = RtbCreativeRenderer.show(host, decision, object : RtbCreativeRenderer.ShowCallback {
            override fun onOpened() {
                mainHandler.post { listener?.onOpened(info) }
                fireEvent("opened", decision, SessionManager.getOrCreateSessionId(), AdFormat.INTERSTITIAL)
            }

            // Besides the SDK impression event, the creative's own impression URLs and its start
            // tracking URL are fired.
            override fun onImpression() {
                reportImpression()
                val creative = decision.deliveryPayload.creative
                RtbCreativeRenderer.fireTrackings(creative?.impressionUrls)
                RtbCreativeRenderer.fireTracking(creative?.tracking?.start)
            }

            override fun onClicked() {
                mainHandler.post { listener?.onClicked(info) }
                fireEvent("click", decision, SessionManager.getOrCreateSessionId(), AdFormat.INTERSTITIAL)
                RtbCreativeRenderer.fireTracking(decision.deliveryPayload.creative?.tracking?.click)
            }

            override fun onCompleted() {}

            override fun onVideoProgress(percent: Int) {
                fireVideoTracking(decision, percent)
            }

            override fun onClosed() {
                invalidateCurrentCache()
                if (state != AdState.DESTROYED) state = AdState.CLOSED
                mainHandler.post { listener?.onClosed(info) }
                fireEvent("close", decision, SessionManager.getOrCreateSessionId(), AdFormat.INTERSTITIAL)
                RtbCreativeRenderer.fireTracking(decision.deliveryPayload.creative?.tracking?.close)
                // The creative is released only after the close tracking has been fired, and it is
                // never reused.
                RtbCreativeRenderer.release(decision)
            }

            override fun onFailed(message: String) {
                invalidateCurrentCache()
                if (state != AdState.DESTROYED) state = AdState.IDLE
                fireEvent(
                    "show_failure",
                    decision,
                    SessionManager.getOrCreateSessionId(),
                    AdFormat.INTERSTITIAL,
                    mapOf("errorMessage" to message)
                )
                notifyError(AdError.showFailed(message))
                // A failed render also frees the creative, and the ad returns to IDLE so it can be
                // loaded again.
                RtbCreativeRenderer.release(decision)
            }
        })
        if (!shown) {
            state = AdState.LOADED
            notifyError(AdError.adNotReady("RTB creative is unavailable"))
        }
    }

    private fun fireVideoTracking(decision: AuctionDecision, percent: Int) {
        val tracking = decision.deliveryPayload.creative?.tracking ?: return
        // Only exact quartile values map to a URL; 50 gives midpoint, while for example 30 passes
        // null to fireTracking.
        val url = when (percent) {
            25 -> tracking.firstQuartile
            50 -> tracking.midpoint
            75 -> tracking.thirdQuartile
            else -> null
        }
        RtbCreativeRenderer.fireTracking(url)
    }

    private fun invalidateCurrentCache() {
        // Uses the same key loadAd caches under, so one instance's close or failure clears the
        // placement's entry.
        CacheManager.invalidateCreative(AdRequestBuilder.cacheKey(placementId, AdFormat.INTERSTITIAL))
    }

    private fun reportImpression() {
        // A non-null showId means the impression for this load has already been reported.
        if (showId != null) return
        val decision = currentDecision ?: return
        // The id returned here is attached to the impression event and to every later event of
        // this load.
        showId = BidReporter.reportShown(decision, placementId, AdFormat.INTERSTITIAL)
        fireEvent("impression", decision, SessionManager.getOrCreateSessionId(), AdFormat.INTERSTITIAL)
    }

    private fun fireEvent(
        event: String,
        decision: AuctionDecision?,
        sessionId: String,
        format: AdFormat,
        props: Map<String, Any>? = null
    ) {
        // Events need a decision for their ids, so calls made without one are dropped.
        if (decision == null) return
        EventReporter.reportEvent(
            event = event,
            decisionId = decision.decisionId,
            requestId = requestId,
            auctionId = decision.auctionId,
            sessionId = sessionId,
            placementId = placementId,
            adFormat = format.value,
            provider = decision.providerCode,
            executionMode = decision.executionMode,
            properties = props,
            showId = showId
        )
    }

    private fun notifyError(error: AdError) {
        // The listener is resolved on the main thread at delivery time, not when the error
        // happens.
        mainHandler.post { listener?.onFailed(error) }
    }
}
