/*
 * Loads one native ad for a placement. A load is checked against SDK init, the loader's state and
 * the delivery policy. Then, on a background executor, it requests an auction, checks the response
 * and its signature, picks a candidate by client mediation and hands it to the execution
 * coordinator. A fill builds the NativeAd from the provider's ad and moves the state to LOADED,
 * while a failure returns it to IDLE. Load results reach the listener by posting to the main
 * thread. destroy is final: it unbinds and releases the provider ad, and fills or failures that
 * arrive later are dropped.
 */
package com.adsdk.ads

import android.os.Handler
import android.os.Looper
import com.adsdk.AdFormat
import com.adsdk.AdState
import com.adsdk.MoAdSdk
import com.adsdk.core.AdRequestBuilder
import com.adsdk.core.ClientMediation
import com.adsdk.core.DeliveryPolicy
import com.adsdk.core.EventReporter
import com.adsdk.core.ExecutionCoordinator
import com.adsdk.core.NativeAdProvider
import com.adsdk.core.ProviderManager
import com.adsdk.core.SdkExecutors
import com.adsdk.core.SessionManager
import com.adsdk.listener.AdError
import com.adsdk.listener.MoAdNativeListener
import com.adsdk.model.AdInfo
import com.adsdk.model.AuctionDecision
import com.adsdk.model.NativeAd
import com.adsdk.network.ApiClient
import com.google.gson.Gson
import java.util.UUID

/** NativeAd loader：客户端 mediation + 本地执行 + failover + DeliveryPolicy。 */
class NativeAdLoader(private val placementId: String) {
    /**
     * Every listener callback from this loader is posted through this handler, so listeners run on
     * the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val gson = Gson()

    @Volatile
    private var listener: MoAdNativeListener? = null

    @Volatile
    private var state: AdState = AdState.IDLE
    /**
     * A fresh UUID for each accepted load; it tags the auction request, the AdInfo and every
     * reported event of that load.
     */
    private var requestId: String = ""
    private var loadedAd: NativeAd? = null
    private var loadedProvider: NativeAdProvider? = null
    private var loadedAdUnitId: String? = null

    fun load(listener: MoAdNativeListener) {
        // Stored before the checks below, so even a rejected load reports to this listener. A
        // load in progress keeps its own listener, and only this caller hears of the refusal.
        if (state != AdState.LOADING) this.listener = listener

        // Initialization is checked before state, so an uninitialized SDK reports through the
        // listener just stored.
        if (!MoAdSdk.isInitialized()) {
            notifyError(AdError.notInitialized())
            return
        }
        when (state) {
            AdState.LOADING -> {
                // Posts to the argument rather than the stored listener, since during LOADING the
                // stored one still belongs to the running load.
                mainHandler.post { listener.onFailed(AdError.loadInProgress()) }
                return
            }
            // Once loaded, this loader refuses further loads; only destroy moves it on from here.
            AdState.LOADED -> {
                notifyError(AdError.loadInProgress("Already loaded"))
                return
            }
            AdState.DESTROYED -> {
                notifyError(AdError.adDestroyed())
                return
            }
            else -> Unit
        }
        // A refusal by the delivery policy is reported as no fill, and the state stays as it was.
        if (!DeliveryPolicy.tryStartLoad(placementId)) {
            notifyError(AdError.noFill("Placement load cap or pacing reached"))
            return
        }

        // State turns LOADING before the task is queued, so a second load in the meantime is
        // refused.
        state = AdState.LOADING
        requestId = UUID.randomUUID().toString()
        val format = AdFormat.NATIVE
        val queued = SdkExecutors.execute {
            try {
                val auctionRequest = AdRequestBuilder.build(placementId, format, requestId)
                val response = ApiClient.requestAd(auctionRequest.plainJson, requestId).execute()
                val json = ApiClient.extractPlainJson(response)
                // A response with no extractable JSON body counts as no fill.
                if (json == null) {
                    fail(AdError.noFill())
                    return@execute
                }
                if (!ApiClient.verifyResponseSign(response, json)) {
                    fail(AdError.invalidSignature())
                    return@execute
                }

                val raw = gson.fromJson(json, Map::class.java)
                // A non-null "code" key marks a server-side refusal. For example,
                // {"code":1,"message":"x"} fails with noFill("x"), and a missing or non-string
                // message gives "No fill".
                if (raw.containsKey("code") && raw["code"] != null) {
                    val msg = raw["message"] as? String ?: "No fill"
                    fail(AdError.noFill(msg))
                    return@execute
                }

                // A null decision means no candidate passed local mediation.
                val decision = ClientMediation.resolve(json, placementId, requestId)
                if (decision == null) {
                    fail(AdError.noFill("No eligible local auction candidate"))
                    return@execute
                }

                EventReporter.reportAuctionAudit(decision, placementId, format.value, auctionRequest.sessionId)

                // The coordinator may try several steps; each failover is reported with its step
                // id, and only the final outcome reaches onAdFilled or fail.
                ExecutionCoordinator.execute(
                    decision = decision,
                    onFilled = { result -> onAdFilled(result.decision) },
                    onFailover = { step ->
                        EventReporter.reportEvent(
                            "failover", decision.decisionId, requestId,
                            decision.auctionId, SessionManager.getOrCreateSessionId(),
                            placementId, format.value, step.providerCode, step.executionMode,
                            mapOf("stepId" to step.stepId),
                        )
                    },
                    onAllFailed = { reason -> fail(AdError.noFill(reason)) },
                )
            } catch (e: Exception) {
                // Any exception in the request pipeline, parsing included, is reported as a
                // network error with its message.
                fail(AdError.networkError(e.message ?: "Request failed"))
            }
        }
        // If the executor rejects the task, the state set to LOADING is rolled back to IDLE
        // through fail.
        if (!queued) {
            fail(AdError.loadInProgress("SDK background queue is full"))
        }
    }

    /**
     * onAdFilled, fail and destroy share this loader's monitor, so a destroy cannot slip between a
     * fill's state check and its writes.
     */
    @Synchronized
    private fun onAdFilled(decision: AuctionDecision) {
        val adInfo = AdInfo(
            decisionId = decision.decisionId,
            placementId = placementId,
            adFormat = AdFormat.NATIVE.value,
            requestId = requestId,
            auctionId = decision.auctionId,
            provider = decision.providerCode,
            providerType = decision.providerType,
            executionMode = decision.executionMode,
            loadTime = System.currentTimeMillis(),
            ttl = decision.ttl,
        )

        val instruction = decision.deliveryPayload.loadInstruction
        val provider = ProviderManager.getProvider(decision.providerCode) as? NativeAdProvider
        // Yields null when the instruction, the provider or the provider's ad is missing; all
        // three cases fail below.
        val nativeAd = instruction?.let { provider?.getNativeAd(it.placementRef) }
        if (instruction == null || nativeAd == null) {
            fail(AdError.adapterError("Provider native ad is unavailable"))
            return
        }
        // A fill that lands after destroy releases the provider's ad and gives no callback.
        if (state == AdState.DESTROYED) {
            provider?.destroyNativeAd(instruction.placementRef)
            return
        }
        val ad = NativeAd(
            title = nativeAd.headline,
            desc = nativeAd.body ?: "",
            iconUrl = nativeAd.iconUrl,
            imageUrl = nativeAd.imageUrl,
            callToAction = nativeAd.callToAction,
            adInfo = adInfo,
            providerAdUnitId = instruction.placementRef,
        )
        // These references are kept so that destroy can unbind the views and release the
        // provider's ad.
        loadedAd = ad
        loadedProvider = provider
        loadedAdUnitId = instruction.placementRef
        state = AdState.LOADED

        EventReporter.reportEvent(
            "fill", decision.decisionId, requestId, decision.auctionId,
            SessionManager.getOrCreateSessionId(),
            placementId, AdFormat.NATIVE.value, decision.providerCode, decision.executionMode,
        )

        // The listener is read when the post runs, so a destroy before then suppresses onLoaded.
        mainHandler.post { listener?.onLoaded(ad) }
    }

    @Synchronized
    private fun fail(error: AdError) {
        // Failures after destroy are dropped without changing state.
        if (state == AdState.DESTROYED) return
        state = AdState.IDLE
        notifyError(error)
    }

    /** 销毁：解绑 + 清引用。 */
    @Synchronized
    fun destroy() {
        // A second destroy is a no-op.
        if (state == AdState.DESTROYED) return
        state = AdState.DESTROYED
        listener = null
        // Unbinding clears any click listeners set on this ad's views.
        loadedAd?.let { NativeAdBinder.unbind(it) }
        loadedAd = null
        val adUnitId = loadedAdUnitId
        val provider = loadedProvider
        loadedAdUnitId = null
        loadedProvider = null
        // The provider's ad is released only if a fill stored its unit id.
        if (adUnitId != null) {
            provider?.destroyNativeAd(adUnitId)
        }
    }

    /** Called on the main thread by a tap on a bound view; after destroy no callback comes. */
    fun notifyClicked(adInfo: AdInfo) { listener?.onClicked(adInfo) }

    /**
     * Like the fill callback, this reads the listener at run time and does nothing once destroy
     * has cleared it.
     */
    private fun notifyError(error: AdError) {
        mainHandler.post { listener?.onFailed(error) }
    }
}
