/*
 * Loads and shows one rewarded ad for a single placement, with a volatile state field gating which
 * calls are allowed. loadAd reuses a cached decision only while its client provider still has the
 * ad ready. Otherwise a background task requests an auction, checks the response signature, picks
 * a decision through client mediation and hands it to ExecutionCoordinator, whose fill is cached
 * and passed to onAdFilled. show sends the ad to either a provider SDK or the RTB renderer, and
 * their callbacks report events, a single impression per load, and rewards granted directly or
 * after server verification. Listener callbacks are always posted to the main thread, and destroy
 * releases resources and blocks further loads.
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
import com.adsdk.listener.MoAdRewardedListener
import com.adsdk.model.AdInfo
import com.adsdk.model.AuctionDecision
import com.adsdk.model.RewardPolicy
import com.adsdk.model.RewardVerifyResult
import com.adsdk.network.ApiClient
import com.google.gson.Gson
import java.util.UUID

class RewardedAd(private val placementId: String) {

    /**
     * Every listener callback goes through this handler, so the app receives callbacks on the main
     * thread whether they come from the caller, the background executor or a provider.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val gson = Gson()
    /**
     * Replaced on each loadAd and cleared by destroy; posted runnables read it when they run, so
     * callbacks queued before destroy find null and are dropped.
     */
    @Volatile private var listener: MoAdRewardedListener? = null
    /**
     * Written both from the caller thread and from the background load task, hence volatile;
     * onAdFilled, fail and destroy also serialize on the instance lock.
     */
    @Volatile private var state: AdState = AdState.IDLE
    private var currentDecision: AuctionDecision? = null
    /**
     * Set by onAdFilled and cleared by destroy; fireEvent sends nothing while this is null.
     */
    private var currentAdInfo: AdInfo? = null
    /**
     * A fresh UUID for each loadAd; until the first load it is empty, and fireEvent then falls
     * back to the AdInfo's requestId.
     */
    private var requestId: String = ""
    private var decisionId: String = ""
    private var auctionId: String = ""
    /**
     * Null until the first impression of the current load, then the value from
     * BidReporter.reportShown; a non-null value stops further impression reports.
     */
    private var showId: String? = null

    /**
     * The listener is stored before any check, so even a rejected call reports its error to the
     * newest listener.
     */
    fun loadAd(listener: MoAdRewardedListener) {
        this.listener = listener
        if (!MoAdSdk.isInitialized()) { notifyError(AdError.notInitialized()); return }
        // LOADING, LOADED, SHOWING and DESTROYED are each rejected with a posted error, and any
        // other state goes on to the delivery policy check.
        if (state == AdState.LOADING) { notifyError(AdError.loadInProgress()); return }
        if (state == AdState.LOADED) { notifyError(AdError.loadInProgress("Ad already loaded")); return }
        if (state == AdState.SHOWING) { notifyError(AdError.loadInProgress("Ad showing")); return }
        if (state == AdState.DESTROYED) { notifyError(AdError.adDestroyed()); return }
        if (!DeliveryPolicy.tryStartLoad(placementId)) {
            notifyError(AdError.noFill("Placement load cap or pacing reached"))
            return
        }

        // LOADING is set before the cache lookup, so the cached path and the network path both
        // finish through onAdFilled or fail.
        state = AdState.LOADING
        requestId = UUID.randomUUID().toString()
        // Clearing showId lets the next show report its own impression.
        showId = null
        val format = AdFormat.REWARDED
        val cacheKey = AdRequestBuilder.cacheKey(placementId, format)
        val cached = CacheManager.getCreative(cacheKey)
        if (cached != null) {
            // A cached decision is reused only while its client-side provider still has the ad ready
            val cachedDecision = runCatching {
                gson.fromJson(cached.payloadJson, AuctionDecision::class.java)
            }.getOrNull()
            // Counts as ready only if parsing succeeded, a load instruction exists, the mode is
            // CLIENT_SDK and the provider reports the placementRef ready; a SERVER_RENDERED entry
            // is therefore never reused and falls through to invalidation.
            val cachedProviderReady = cachedDecision?.deliveryPayload?.loadInstruction?.let { instruction ->
                cachedDecision.executionMode == ExecutionMode.CLIENT_SDK &&
                    ProviderManager.getProvider(cachedDecision.providerCode)?.isReady(instruction.placementRef) == true
            } ?: false
            if (cachedDecision != null && cachedProviderReady) {
                // The ids come from the cache entry, which stored the ids of the executed
                // decision.
                decisionId = cached.decisionId
                auctionId = cached.auctionId
                onAdFilled(cachedDecision)
                return
            }
            // Any unusable entry, including one that failed to parse, is removed before a fresh
            // request is made.
            CacheManager.invalidateCreative(cacheKey)
        }

        // SdkExecutors.execute returns false when it does not accept the task, and that case is
        // handled after the block.
        val submitted = SdkExecutors.execute {
            try {
                val auctionRequest = AdRequestBuilder.build(
                    placementId,
                    format,
                    requestId
                )
                val sessionId = auctionRequest.sessionId
                // A blocking request running on the background thread; any exception it throws
                // ends in the catch as a network error.
                val response = ApiClient.requestAd(auctionRequest.plainJson, requestId).execute()
                val body = ApiClient.extractPlainJson(response)
                if (body == null) {
                    fail(AdError.noFill())
                    return@execute
                }
                // The signature is checked against the plain body before any parsing.
                if (!ApiClient.verifyResponseSign(response, body)) {
                    fail(AdError.invalidSignature())
                    return@execute
                }
                // Any non-null "code" key marks the body as an error. For example,
                // {"code":1003,"message":"x"} ends as noFill("x"). A body that is not a JSON
                // object fails to parse into a Map and ends in the catch.
                val errorMap = gson.fromJson(body, Map::class.java)
                if (errorMap.containsKey("code") && errorMap["code"] != null) {
                    fail(AdError.noFill(errorMap["message"] as? String ?: "No fill"))
                    return@execute
                }

                // A null result means mediation found no candidate for this placement, which is
                // reported as no fill.
                val decision = ClientMediation.resolve(body, placementId, requestId)
                if (decision == null) {
                    fail(AdError.noFill("No eligible local auction candidate"))
                    return@execute
                }

                // Set before execution starts, while onFilled caches the ids of
                // executionResult.decision, which may differ from these.
                this.decisionId = decision.decisionId
                this.auctionId = decision.auctionId
                EventReporter.reportAuctionAudit(decision, placementId, format.value, sessionId)

                // onFilled caches the executed decision and expires it after the original
                // decision's ttl in seconds, so a ttl of 1800 gives expireAt = now + 1,800,000 ms.
                // onFailover only reports each failover step, and onAllFailed ends the load as no
                // fill.
                ExecutionCoordinator.execute(
                    decision = decision,
                    onFilled = { executionResult ->
                        CacheManager.putCreative(CacheManager.CreativeCacheEntry(
                            cacheKey = cacheKey,
                            placementId = placementId,
                            adFormat = format.value,
                            executionMode = executionResult.decision.executionMode.name,
                            payloadJson = gson.toJson(executionResult.decision),
                            loadTime = System.currentTimeMillis(),
                            expireAt = System.currentTimeMillis() + decision.ttl * 1000L,
                            decisionId = executionResult.decision.decisionId,
                            auctionId = executionResult.decision.auctionId
                        ))
                        onAdFilled(executionResult.decision)
                    },
                    onFailover = { step ->
                        EventReporter.reportEvent(
                            event = "failover",
                            decisionId = decision.decisionId,
                            requestId = requestId,
                            auctionId = decision.auctionId,
                            sessionId = sessionId,
                            placementId = placementId,
                            adFormat = format.value,
                            provider = step.providerCode,
                            executionMode = step.executionMode,
                            properties = mapOf("stepId" to step.stepId)
                        )
                    },
                    onAllFailed = { msg -> fail(AdError.noFill(msg)) }
                )
            } catch (e: Exception) {
                // Parsing, mediation and coordinator exceptions land here too, all reported as
                // network errors with their message.
                fail(AdError.networkError(e.message ?: "Request failed"))
            }
        }
        // When the executor rejects the task, fail returns the state from LOADING to IDLE.
        if (!submitted) fail(AdError.loadInProgress("SDK background queue is full"))
    }

    /**
     * Synchronized with fail and destroy, so a fill racing destroy is either released here or
     * stored and later released by destroy.
     */
    @Synchronized
    private fun onAdFilled(decision: AuctionDecision) {
        // A late fill after destroy frees its provider or RTB resources and leaves the state
        // DESTROYED.
        if (state == AdState.DESTROYED) { releaseDecision(decision); return }
        this.currentDecision = decision
        val adInfo = AdInfo(
            decisionId = decision.decisionId,
            placementId = placementId,
            adFormat = AdFormat.REWARDED.value,
            requestId = requestId,
            auctionId = decision.auctionId,
            provider = decision.providerCode,
            providerType = decision.providerType,
            executionMode = decision.executionMode,
            ecpm = null,
            ttl = decision.ttl,
            loadTime = System.currentTimeMillis()
        )
        this.currentAdInfo = adInfo
        state = AdState.LOADED
        // AdInfo always carries a null ecpm, so the fill event reports 0.0.
        fireEvent("fill", mapOf("ecpm" to (adInfo.ecpm ?: 0.0)))

        mainHandler.post { listener?.onLoaded(adInfo) }
    }

    @Synchronized
    private fun fail(error: AdError) {
        // After destroy, load failures neither change the state nor reach a listener.
        if (state == AdState.DESTROYED) return
        state = AdState.IDLE
        // Only the NO_FILL code is reported as "no_fill"; every other error code is reported as
        // "load_fail".
        val event = if (error.code == AdError.NO_FILL) "no_fill" else "load_fail"
        fireEvent(event, mapOf("errorCode" to error.code.toString(), "errorMessage" to error.message))
        notifyError(error)
    }

    /**
     * Not synchronized; it requires LOADED and returns without an error if the stored decision or
     * AdInfo is missing.
     */
    fun show(host: Any) {
        if (state != AdState.LOADED) { notifyError(AdError.adNotReady()); return }
        val adInfo = currentAdInfo ?: return
        val decision = currentDecision ?: return

        // Server-rendered decisions bypass provider lookup and are rendered by
        // RtbCreativeRenderer.
        if (decision.executionMode == ExecutionMode.SERVER_RENDERED) {
            showRtb(host, decision, adInfo)
            return
        }

        val instruction = decision.deliveryPayload.loadInstruction
        val provider = ProviderManager.getProvider(decision.providerCode)
        if (instruction == null || provider == null) {
            notifyError(AdError.adNotReady("Provider ad is unavailable"))
            return
        }
        // SHOWING is set before provider.show, so a close or failure delivered during that call is
        // not overwritten afterwards.
        state = AdState.SHOWING
        val started = provider.show(instruction.placementRef, host, object : ProviderShowCallback {
            override fun onImpression() {
                // reportImpression reports only the first impression of a load, so repeated
                // provider impressions are ignored.
                reportImpression()
            }
            override fun onOpened() {
                mainHandler.post { listener?.onOpened(adInfo) }
                fireEvent("opened")
            }
            override fun onClicked() {
                mainHandler.post { listener?.onClicked(adInfo) }
                fireEvent("click")
                ProviderTracking.fireClick(placementId, decision.providerCode)
            }
            override fun onRewarded(rewardType: String, rewardAmount: Int) {
                handleRewardEligibility(rewardType, rewardAmount, adInfo)
            }
            override fun onPaidEvent(ecpm: Double, currency: String) {
                // The provider's ecpm goes only into this event; AdInfo keeps its null ecpm.
                fireEvent("paid", mapOf("ecpm" to ecpm, "currency" to currency))
            }
            override fun onClosed() {
                // Dropping the cache entry keeps the next load from reusing a creative that has
                // already been shown. CLOSED allows loadAd again, unless destroy() came first.
                invalidateCurrentCache()
                if (state != AdState.DESTROYED) state = AdState.CLOSED
                mainHandler.post { listener?.onClosed(adInfo) }
                fireEvent("close")
            }
            override fun onFailed(errorCode: Int, errorMessage: String) {
                // A failure returns to IDLE, unless destroyed, which blocks show() even though
                // currentDecision is still held.
                invalidateCurrentCache()
                if (state != AdState.DESTROYED) state = AdState.IDLE
                fireEvent("show_failure", mapOf("errorCode" to errorCode, "errorMessage" to errorMessage))
                notifyError(AdError.showFailed(errorMessage))
            }
        })
        // A provider that refuses to start puts the state back to LOADED, keeping the decision and
        // cache entry so show can be called again.
        if (!started) {
            state = AdState.LOADED
            notifyError(AdError.adNotReady("Provider ad is not ready"))
        }
    }

    @Synchronized
    fun destroy() {
        // Repeated calls do nothing; the cache entry is dropped and held provider or RTB resources
        // are released before references are cleared.
        if (state == AdState.DESTROYED) return
        invalidateCurrentCache()
        currentDecision?.let { releaseDecision(it) }
        state = AdState.DESTROYED
        currentDecision = null
        currentAdInfo = null
        // Clearing the listener silences callbacks that are already posted or that providers
        // deliver later.
        listener = null
    }

    /**
     * RTB decisions are released through the renderer, client decisions by destroying the
     * provider's placementRef, and a client decision without a load instruction needs nothing
     * released.
     */
    private fun releaseDecision(decision: AuctionDecision) {
        if (decision.executionMode == ExecutionMode.SERVER_RENDERED) {
            RtbCreativeRenderer.release(decision)
            return
        }
        val instruction = decision.deliveryPayload.loadInstruction ?: return
        ProviderManager.getProvider(decision.providerCode)?.destroy(instruction.placementRef)
    }

    /**
     * A volatile read that another thread may change right after it returns.
     */
    fun getCurrentState(): AdState = state

    /**
     * Works like the provider path, but also fires the creative's tracking URLs, grants the reward
     * on completion and releases the renderer on close or failure.
     */
    private fun showRtb(host: Any, decision: AuctionDecision, adInfo: AdInfo) {
        state = AdState.SHOWING
        val started = RtbCreativeRenderer.show(host, decision, object : RtbCreativeRenderer.ShowCallback {
            override fun onOpened() {
                mainHandler.post { listener?.onOpened(adInfo) }
                fireEvent("opened")
            }
            override fun onImpression() {
                reportImpression()
                // These tracking URLs fire on every onImpression call, while reportImpression
                // reports only the first.
                RtbCreativeRenderer.fireTrackings(decision.deliveryPayload.creative?.impressionUrls)
                RtbCreativeRenderer.fireTracking(decision.deliveryPayload.creative?.tracking?.start)
            }
            override fun onClicked() {
                mainHandler.post { listener?.onClicked(adInfo) }
                fireEvent("click")
                RtbCreativeRenderer.fireTracking(decision.deliveryPayload.creative?.tracking?.click)
            }
            override fun onVideoProgress(percent: Int) {
                fireVideoTracking(decision, percent)
            }
            override fun onCompleted() {
                RtbCreativeRenderer.fireTracking(decision.deliveryPayload.creative?.tracking?.complete)
                // A reward is granted only when the creative defines one; otherwise completion
                // only fires its tracking URL.
                decision.deliveryPayload.creative?.reward?.let { reward ->
                    handleRewardEligibility(reward.rewardType, reward.rewardAmount, adInfo)
                }
            }
            override fun onClosed() {
                invalidateCurrentCache()
                if (state != AdState.DESTROYED) state = AdState.CLOSED
                mainHandler.post { listener?.onClosed(adInfo) }
                fireEvent("close")
                RtbCreativeRenderer.fireTracking(decision.deliveryPayload.creative?.tracking?.close)
                // RTB resources are released on close or a show failure. Client provider ads are
                // released only by destroy() or a late fill.
                RtbCreativeRenderer.release(decision)
            }
            override fun onFailed(message: String) {
                invalidateCurrentCache()
                if (state != AdState.DESTROYED) state = AdState.IDLE
                fireEvent("show_failure", mapOf("errorMessage" to message))
                notifyError(AdError.showFailed(message))
                RtbCreativeRenderer.release(decision)
            }
        })
        // When the renderer cannot start, the state goes back to LOADED so show can be retried.
        if (!started) {
            state = AdState.LOADED
            notifyError(AdError.adNotReady("RTB creative is unavailable"))
        }
    }

    private fun fireVideoTracking(decision: AuctionDecision, percent: Int) {
        val tracking = decision.deliveryPayload.creative?.tracking ?: return
        // Only exact values match: 25, 50 and 75 pick a quartile URL, while 30 or 100 give null;
        // completion is tracked separately by onCompleted.
        val url = when (percent) {
            25 -> tracking.firstQuartile
            50 -> tracking.midpoint
            75 -> tracking.thirdQuartile
            else -> null
        }
        RtbCreativeRenderer.fireTracking(url)
    }

    private fun invalidateCurrentCache() {
        // Uses the same key as loadAd, so it removes whatever entry that load read or wrote.
        CacheManager.invalidateCreative(AdRequestBuilder.cacheKey(placementId, AdFormat.REWARDED))
    }

    private fun reportImpression() {
        // showId makes this once per load; loadAd resets it to null.
        if (showId != null) return
        val currentDecision = currentDecision ?: return
        // showId is set before the event fires, so the impression event already carries it.
        showId = BidReporter.reportShown(currentDecision, placementId, AdFormat.REWARDED)
        fireEvent("impression")
    }

    private fun handleRewardEligibility(rewardType: String, rewardAmount: Int, adInfo: AdInfo) {
        val reward = Reward(rewardType, rewardAmount)
        // The eligible event is always sent; without a reward policy on the current decision
        // nothing is granted.
        fireEvent("reward_eligible", mapOf("rewardType" to rewardType, "rewardAmount" to rewardAmount))

        val policy = currentDecision?.rewardPolicy ?: return
        // serverGrantOnly defers granting to the server check; otherwise the provider's or
        // creative's values are granted directly.
        if (policy.serverGrantOnly) {
            verifyReward(policy, adInfo)
        } else {
            grantReward(reward, adInfo)
        }
    }

    private fun fireEvent(event: String, properties: Map<String, Any?>? = null) {
        // Without a current AdInfo the event is dropped, so load failures before any fill send no
        // event.
        val adInfo = currentAdInfo ?: return
        EventReporter.reportEvent(
            event = event,
            decisionId = adInfo.decisionId,
            requestId = requestId.ifEmpty { adInfo.requestId },
            auctionId = adInfo.auctionId,
            sessionId = SessionManager.getOrCreateSessionId(),
            placementId = placementId,
            adFormat = AdFormat.REWARDED.value,
            provider = adInfo.provider,
            executionMode = adInfo.executionMode,
            properties = properties,
            showId = showId
        )
    }

    private fun verifyReward(policy: RewardPolicy, adInfo: AdInfo) {
        val submitted = SdkExecutors.execute {
            try {
                val body = mapOf(
                    "decisionId" to adInfo.decisionId,
                    "auctionId" to adInfo.auctionId,
                    "requestId" to adInfo.requestId,
                    "rewardToken" to policy.rewardToken,
                    "provider" to adInfo.provider,
                    "placementId" to placementId,
                    "userId" to (MoAdSdk.userId ?: "")
                )
                val json = gson.toJson(body)
                // Each verification uses its own request id, separate from the load's requestId.
                val rid = UUID.randomUUID().toString()
                val response = ApiClient.verifyReward(json, rid).execute()
                val success = response.isSuccessful
                val responseBody = ApiClient.extractPlainJson(response)
                val verifyResult = responseBody?.let {
                    gson.fromJson(it, RewardVerifyResult::class.java)
                }

                // Both an HTTP success and granted=true are required, and the reward granted uses
                // the server's type and amount rather than the values the provider reported.
                if (success && verifyResult != null && verifyResult.granted) {
                    grantReward(
                        Reward(verifyResult.rewardType, verifyResult.rewardAmount),
                        adInfo
                    )
                } else {
                    // The server's message is used when present, including when the HTTP status is
                    // not successful.
                    notifyError(AdError.rewardVerifyFailed(verifyResult?.message ?: "Reward verification failed"))
                }
            } catch (e: Exception) {
                notifyError(AdError.rewardVerifyFailed(e.message ?: "Reward verification failed"))
            }
        }
        // A rejected background task is reported as a failed verification.
        if (!submitted) notifyError(AdError.rewardVerifyFailed("SDK background queue is full"))
    }

    private fun grantReward(reward: Reward, adInfo: AdInfo) {
        // The reward reaches the listener on the main thread; the granted event goes to the event
        // reporter from whatever thread calls this.
        mainHandler.post { listener?.onRewarded(reward, adInfo) }
        fireEvent("reward_granted", mapOf("rewardType" to reward.rewardType, "rewardAmount" to reward.rewardAmount))
    }

    /**
     * Only posts the error, without changing state or firing events, so callers that need a state
     * change make it themselves.
     */
    private fun notifyError(error: AdError) {
        mainHandler.post { listener?.onFailed(error) }
    }
}
