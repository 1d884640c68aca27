/*
 * Loads one banner ad for a placement and shows it inside a host ViewGroup. attachTo stores the
 * listener and container and starts load. load runs the auction on an SDK background executor: it
 * sends the request, verifies the signed response, resolves a local mediation decision and lets
 * ExecutionCoordinator walk the candidates. onAdFilled then renders on the main thread. A
 * server-rendered decision is drawn as an image, HTML or video view, and any other decision is
 * handed to a provider's attachBanner. The state, decision and showId fields are shared across
 * these threads, and destroy is terminal: any render or error that arrives after it is dropped.
 */
package com.adsdk.ads

import android.content.Intent
import android.graphics.Rect
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.VideoView
import com.adsdk.AdFormat
import com.adsdk.AdState
import com.adsdk.ExecutionMode
import com.adsdk.MoAdSdk
import com.adsdk.core.AdRequestBuilder
import com.adsdk.core.BannerAdProvider
import com.adsdk.core.BidReporter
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
import com.adsdk.core.VideoMilestoneTracker
import com.adsdk.listener.AdError
import com.adsdk.listener.MoAdBannerListener
import com.adsdk.model.AdInfo
import com.adsdk.model.AuctionDecision
import com.adsdk.network.ApiClient
import com.google.gson.Gson
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 横幅广告类。
 *
 * 用法：
 * ```kotlin
 * val banner = BannerAd("my-banner", size, position)
 * banner.attachTo(container, listener)
 * // 销毁
 * banner.destroy()
 * ```
 *
 * @param placementId 广告位 ID
 * @param size 广告尺寸
 * @param position 广告位置提示
 */
class BannerAd(
    internal val placementId: String,
    private val size: BannerSize,
    private val position: BannerPosition
) {

    /**
     * Auction work runs on an SDK executor, so view creation, rendering and listener callbacks are
     * posted through this main-looper handler.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    private val gson = Gson()

    /**
     * State is written from the background executor, from main-thread runnables and by destroy.
     * Each posted step rechecks it for DESTROYED, which is the only state never left.
     */
    @Volatile
    internal var state: AdState = AdState.IDLE

    /**
     * destroy sets this to null, so callbacks that were already posted run as no-ops.
     */
    @Volatile
    internal var listener: MoAdBannerListener? = null
    private var container: ViewGroup? = null
    private var currentBannerView: View? = null
    /**
     * Set in onAdFilled before the rendering post, so the listener calls made during that post can
     * dereference it.
     */
    internal var currentAdInfo: AdInfo? = null
    private var currentDecision: AuctionDecision? = null
    /**
     * A new UUID is made on each load, and every event for that load carries it.
     */
    private var requestId: String = ""
    /**
     * Stays null until the first impression of a load. reportImpression uses it as a once-only
     * guard, and later events carry its value.
     */
    private var showId: String? = null
    private var rtbWebView: WebView? = null
    private var rtbVideoView: VideoView? = null
    /**
     * Kept so that destroy can remove the self-reposting video progress poll from the handler.
     */
    private var videoProgressRunnable: Runnable? = null

    /**
     * The listener is stored before the container check, so even a non-ViewGroup container reaches
     * it as an invalid-request error. Loading starts at once after the state becomes CREATED.
     */
    fun attachTo(container: Any, listener: MoAdBannerListener) {
        this.listener = listener
        val viewGroup = container as? ViewGroup
        if (viewGroup == null) {
            notifyError(AdError.invalidRequest("Container must be a ViewGroup"))
            return
        }
        this.container = viewGroup
        state = AdState.CREATED
        load()
    }

    private fun load() {
        // These early failures call notifyError directly, so no no_fill or load_fail event is
        // reported.
        if (!MoAdSdk.isInitialized()) {
            notifyError(AdError.notInitialized())
            return
        }
        // DeliveryPolicy caps or paces load attempts per placement, and a refusal is reported as a
        // no-fill.
        if (!DeliveryPolicy.tryStartLoad(placementId)) {
            notifyError(AdError.noFill("Placement load cap or pacing reached"))
            return
        }

        state = AdState.LOADING
        requestId = UUID.randomUUID().toString()
        showId = null
        val adFormat = AdFormat.BANNER

        // SdkExecutors.execute returns false when its queue rejects the task. That case is
        // reported on the calling thread as a load-in-progress error.
        if (!SdkExecutors.execute {
                try {
                    val auctionRequest = AdRequestBuilder.build(placementId, adFormat, requestId)
                    val response = ApiClient.requestAd(auctionRequest.plainJson, requestId).execute()

                    // A missing body means no fill. The signature is checked before any JSON
                    // parsing, so an unsigned body is never interpreted.
                    val plainJson = ApiClient.extractPlainJson(response)
                    if (plainJson == null) { fail(AdError.noFill()); return@execute }
                    if (!ApiClient.verifyResponseSign(response, plainJson)) {
                        fail(AdError.invalidSignature())
                        return@execute
                    }
                    // Any top-level non-null "code" key is treated as a server refusal. Its
                    // "message" is used only when it is a string.
                    val errorCheck = gson.fromJson(plainJson, Map::class.java)
                    if (errorCheck.containsKey("code") && errorCheck["code"] != null) {
                        fail(AdError.noFill(errorCheck["message"] as? String ?: "No fill"))
                        return@execute
                    }

                    // A null result from ClientMediation means no local candidate qualified.
                    val decision = ClientMediation.resolve(plainJson, placementId, requestId) ?: run {
                        fail(AdError.noFill("No eligible local auction candidate"))
                        return@execute
                    }
                    EventReporter.reportAuctionAudit(decision, placementId, adFormat.value, auctionRequest.sessionId)
                    // The coordinator tries decision steps in turn. Each failover is reported with
                    // its stepId, a fill continues in onAdFilled, and the final failure reason
                    // becomes a no-fill error.
                    ExecutionCoordinator.execute(
                        decision,
                        onFilled = { onAdFilled(it.decision) },
                        onFailover = { attempt ->
                            fireEvent("failover", decision, mapOf("stepId" to attempt.stepId))
                        },
                        onAllFailed = { reason -> fail(AdError.noFill(reason)) },
                    )
                } catch (e: Exception) {
                    // Any exception in the background block, parsing errors included, surfaces as
                    // a network error.
                    fail(AdError.networkError(e.message ?: "Request failed"))
                }
            }) {
            fail(AdError.loadInProgress("SDK background queue is full"))
        }
    }

    /**
     * Synchronized with fail and destroy. If destroy already ran, the filled decision is released
     * at once, so its provider or renderer resources are not left held.
     */
    @Synchronized
    private fun onAdFilled(decision: AuctionDecision) {
        if (state == AdState.DESTROYED) { releaseDecision(decision); return }
        currentDecision = decision
        currentAdInfo = AdInfo(
            decisionId = decision.decisionId,
            placementId = placementId,
            adFormat = AdFormat.BANNER.value,
            requestId = requestId,
            auctionId = decision.auctionId,
            provider = decision.providerCode,
            providerType = decision.providerType,
            executionMode = decision.executionMode,
            loadTime = System.currentTimeMillis(),
            ttl = decision.ttl
        )

        // Rendering is posted to the main thread, and destroy can run before this post does, hence
        // the second state check.
        mainHandler.post {
            if (state == AdState.DESTROYED) return@post
            val cont = container ?: return@post

            // The render type is matched case-insensitively. An unknown type, or an asset
            // RtbCreativeRenderer has not prepared, fails the load.
            if (decision.executionMode == ExecutionMode.SERVER_RENDERED) {
                val creative = decision.deliveryPayload.creative
                val asset = RtbCreativeRenderer.preparedAsset(decision) ?: run {
                    fail(AdError.adapterError("RTB banner asset unavailable"))
                    return@post
                }
                when (creative?.renderType?.lowercase()) {
                    "image" -> attachRtbImage(cont, asset, decision)
                    "html" -> attachRtbHtml(cont, asset, decision)
                    "video" -> attachRtbVideo(cont, asset, decision)
                    else -> fail(AdError.adapterError("Unsupported RTB banner creative"))
                }
                return@post
            }

            // The provider path needs both a load instruction and a registered provider that
            // implements BannerAdProvider.
            val loadInstruction = decision.deliveryPayload.loadInstruction
            val provider = ProviderManager.getProvider(decision.providerCode) as? BannerAdProvider
            if (loadInstruction == null || provider == null) {
                fail(AdError.adapterError("Provider cannot attach banner")); return@post
            }

            // Bridges provider events to listener calls and reports. Rewards are ignored for
            // banners, and a show failure both reports show_failure and goes through fail.
            val callback = object : ProviderShowCallback {
                override fun onImpression() { reportImpression(decision) }
                override fun onOpened() { fireEvent("opened", decision) }
                override fun onClicked() {
                    listener?.onClicked(currentAdInfo!!)
                    fireEvent("click", decision)
                    ProviderTracking.fireClick(placementId, decision.providerCode)
                }
                override fun onRewarded(rewardType: String, rewardAmount: Int) {}
                override fun onPaidEvent(ecpm: Double, currency: String) {
                    fireEvent("paid", decision, mapOf("ecpm" to ecpm, "currency" to currency))
                }
                override fun onClosed() {
                    listener?.onClosed(currentAdInfo!!)
                    fireEvent("close", decision)
                }
                override fun onFailed(errorCode: Int, errorMessage: String) {
                    fireEvent("show_failure", decision, mapOf("errorCode" to errorCode, "errorMessage" to errorMessage))
                    fail(AdError.adapterError(errorMessage))
                }
            }

            // Only a successful attach moves the state to LOADED and sends fill and onLoaded. The
            // impression arrives later through onImpression.
            val attached = provider.attachBanner(loadInstruction.placementRef, cont, callback)
            if (attached) {
                state = AdState.LOADED
                fireEvent("fill", decision)
                listener?.onLoaded(currentAdInfo!!)
            } else {
                fail(AdError.adapterError("Provider cannot attach banner"))
            }
        }
    }

    /**
     * NO_FILL errors are reported as no_fill and all others as load_fail, with the code as a
     * string. Before a fill, currentDecision is null, so fireEvent drops the event but the
     * listener is still told.
     */
    @Synchronized
    private fun fail(error: AdError) {
        if (state == AdState.DESTROYED) return
        fireEvent(
            if (error.code == AdError.NO_FILL) "no_fill" else "load_fail",
            currentDecision,
            mapOf("errorCode" to error.code.toString()),
        )
        notifyError(error)
    }

    /**
     * Idempotent. The decision is released before views are removed and the video and WebView are
     * stopped, and the listener is cleared last. Every runnable already posted then sees DESTROYED
     * and does nothing.
     */
    @Synchronized
    fun destroy() {
        if (state == AdState.DESTROYED) return
        state = AdState.DESTROYED
        currentDecision?.let { decision ->
            releaseDecision(decision)
        }
        container?.removeAllViews()
        container = null
        // Without this removal, the progress poll could keep reposting itself while the video is
        // still reported as playing.
        videoProgressRunnable?.let(mainHandler::removeCallbacks)
        videoProgressRunnable = null
        rtbVideoView?.stopPlayback()
        rtbVideoView = null
        rtbWebView?.stopLoading()
        rtbWebView?.destroy()
        rtbWebView = null
        currentBannerView = null
        currentAdInfo = null
        currentDecision = null
        listener = null
    }

    /**
     * Server-rendered decisions are released through the renderer. Others ask the provider to
     * destroy the banner by its placementRef, which does nothing when the instruction or provider
     * is absent.
     */
    private fun releaseDecision(decision: AuctionDecision) {
        if (decision.executionMode == ExecutionMode.SERVER_RENDERED) {
            RtbCreativeRenderer.release(decision)
            return
        }
        decision.deliveryPayload.loadInstruction?.let { loadInstruction ->
            (ProviderManager.getProvider(decision.providerCode) as? BannerAdProvider)
                ?.destroyBanner(loadInstruction.placementRef)
        }
    }

    /**
     * The image comes from the locally prepared asset file. attachRtbView adds the view and starts
     * the visibility check immediately.
     */
    private fun attachRtbImage(container: ViewGroup, asset: File, decision: AuctionDecision) {
        val imageView = ImageView(container.context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setImageURI(Uri.fromFile(asset))
        }
        attachRtbView(container, imageView, decision)
    }

    /**
     * The allowed hosts are the lowercased hosts of htmlUrl and clickUrl. JavaScript, file and
     * content access are off, and mixed content is never allowed.
     */
    private fun attachRtbHtml(container: ViewGroup, asset: File, decision: AuctionDecision) {
        val creative = decision.deliveryPayload.creative ?: return
        val allowedHosts = listOfNotNull(creative.htmlUrl, creative.clickUrl)
            .mapNotNull { Uri.parse(it).host?.lowercase() }
            .toSet()
        // Only the first of page commit or main-frame error decides the outcome, so fill and
        // failure are never both reported.
        val loaded = AtomicBoolean(false)
        val webView = WebView(container.context).also { rtbWebView = it }
        webView.settings.javaScriptEnabled = false
        webView.settings.allowFileAccess = false
        webView.settings.allowContentAccess = false
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean {
                // Every navigation is cancelled. Main-frame ones go to openRtbClick, which acts
                // only when the URL equals the creative's clickUrl.
                if (request.isForMainFrame) openRtbClick(decision, request.url.toString())
                return true
            }

            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest,
            ): WebResourceResponse? {
                val uri = request.url
                val host = uri.host?.lowercase()
                // Sub-resources load only over HTTPS from an allowed host. Anything else gets an
                // empty text/plain response with no body, which blocks it.
                return if (uri.scheme.equals("https", ignoreCase = true) && host != null && host in allowedHosts) {
                    null
                } else {
                    WebResourceResponse("text/plain", "UTF-8", null)
                }
            }

            // The WebView was already added below, so the fill is reported without adding it
            // again, and the visibility wait starts here.
            override fun onPageCommitVisible(view: WebView, url: String) {
                if (loaded.compareAndSet(false, true)) attachRtbView(container, view, decision, addToContainer = false)
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError,
            ) {
                if (request.isForMainFrame && loaded.compareAndSet(false, true)) {
                    fail(AdError.adapterError("RTB HTML banner failed to render"))
                }
            }
        }
        // The HTML is read whole from the asset file on the main thread. htmlUrl is the base URL,
        // so relative resources resolve against an allowed host.
        webView.loadDataWithBaseURL(
            creative.htmlUrl,
            asset.readText(Charsets.UTF_8),
            "text/html",
            "UTF-8",
            null,
        )
        // The view is added right away, so it gets laid out and can render. Fill waits for
        // onPageCommitVisible.
        currentBannerView = webView
        container.addView(webView, bannerLayoutParams(container))
    }

    /**
     * Plays the local video file muted, polls its position to fire quartile tracking, and waits
     * for the first rendered frame before checking visibility.
     */
    private fun attachRtbVideo(container: ViewGroup, asset: File, decision: AuctionDecision) {
        val tracker = VideoMilestoneTracker()
        val loaded = AtomicBoolean(false)
        val videoView = VideoView(container.context).also { rtbVideoView = it }
        videoView.setVideoURI(Uri.fromFile(asset))
        videoView.setOnPreparedListener { player ->
            player.setVolume(0f, 0f)
            // The view is already in the container, so it is not added again. The visibility wait
            // starts at the first rendered frame instead. A surface recreated after the background
            // prepares the video again, and only the first preparation reports the fill.
            if (loaded.compareAndSet(false, true)) {
                attachRtbView(container, videoView, decision, addToContainer = false, startVisibility = false)
            }
            videoView.start()
            // Runs every 250 ms while playing. tracker.update returns the milestone percents just
            // crossed, and polling stops on destroy or when playback stops.
            val run = object : Runnable {
                override fun run() {
                    tracker.update(videoView.currentPosition, videoView.duration).forEach { percent ->
                        fireVideoTracking(decision, percent)
                    }
                    if (state != AdState.DESTROYED && videoView.isPlaying) {
                        mainHandler.postDelayed(this, 250)
                    }
                }
            }
            videoProgressRunnable = run
            mainHandler.post(run)
        }
        // Rendering can start again after re-preparation, but reportImpression's showId guard
        // keeps the impression to one. Returning false leaves default handling in place.
        videoView.setOnInfoListener { _, what, _ ->
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                awaitVisibleImpression(videoView, decision)
            }
            false
        }
        // Passing the duration as the position makes any quartiles not yet crossed fire before the
        // complete tracking.
        videoView.setOnCompletionListener {
            tracker.update(videoView.duration, videoView.duration).forEach { percent ->
                fireVideoTracking(decision, percent)
            }
            RtbCreativeRenderer.fireTracking(decision.deliveryPayload.creative?.tracking?.complete)
        }
        // Returning true tells VideoView the error is handled, so it shows no error dialog of its
        // own.
        videoView.setOnErrorListener { _, _, _ ->
            fail(AdError.adapterError("RTB video banner playback failed"))
            true
        }
        currentBannerView = videoView
        container.addView(videoView, bannerLayoutParams(container))
    }

    /**
     * Shared final step for RTB views: sets the current view, wires clicks to clickUrl, marks
     * LOADED, reports fill and calls onLoaded.
     */
    private fun attachRtbView(
        container: ViewGroup,
        view: View,
        decision: AuctionDecision,
        addToContainer: Boolean = true,
        startVisibility: Boolean = true,
    ) {
        currentBannerView = view
        if (addToContainer) container.addView(view, bannerLayoutParams(container))
        view.setOnClickListener {
            openRtbClick(decision, decision.deliveryPayload.creative?.clickUrl)
        }
        state = AdState.LOADED
        fireEvent("fill", decision)
        listener?.onLoaded(currentAdInfo!!)
        if (startVisibility) awaitVisibleImpression(view, decision)
    }

    /**
     * The height is the banner size in dp times the screen density, at least 1 px, and the width
     * fills the container. For example, 50 × 2.75 = 137.5 becomes 137 px.
     */
    private fun bannerLayoutParams(container: ViewGroup): ViewGroup.LayoutParams {
        val density = container.resources.displayMetrics.density
        val height = (size.height * density).toInt().coerceAtLeast(1)
        return ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            height,
        )
    }

    /**
     * Acts only on a non-null URL that exactly equals clickUrl and passes the HTTPS check. The
     * listener, click event and tracker fire before the browser intent. NEW_TASK allows a
     * non-activity context, and runCatching swallows a launch failure.
     */
    private fun openRtbClick(decision: AuctionDecision, url: String?) {
        val creative = decision.deliveryPayload.creative ?: return
        if (url == null || url != creative.clickUrl || !RtbCreativeRenderer.isValidHttpsUrl(url)) return
        listener?.onClicked(currentAdInfo!!)
        fireEvent("click", decision)
        RtbCreativeRenderer.fireTracking(creative.tracking?.click)
        runCatching {
            container?.context?.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    /**
     * Only 25, 50 and 75 map to tracking URLs. Any other percent passes null to fireTracking.
     */
    private fun fireVideoTracking(decision: AuctionDecision, percent: Int) {
        val tracking = decision.deliveryPayload.creative?.tracking ?: return
        val trackingUrl = when (percent) {
            25 -> tracking.firstQuartile
            50 -> tracking.midpoint
            75 -> tracking.thirdQuartile
            else -> null
        }
        RtbCreativeRenderer.fireTracking(trackingUrl)
    }

    /**
     * Runs at most once per load. BidReporter returns the show id, which is set before the
     * impression event so that event and every later one carry it.
     */
    private fun reportImpression(decision: AuctionDecision) {
        if (showId != null) return
        showId = BidReporter.reportShown(decision, placementId, AdFormat.BANNER)
        fireEvent("impression", decision)
        RtbCreativeRenderer.fireTrackings(decision.deliveryPayload.creative?.impressionUrls)
        RtbCreativeRenderer.fireTracking(decision.deliveryPayload.creative?.tracking?.start)
    }

    /**
     * Checks every 250 ms until at least half the view's height is visible on screen. For example,
     * a 150 px view with a 75 px visible rect passes, because 75 × 2 ≥ 150. The check stops
     * quietly on destroy, when the view is replaced, or when it is detached.
     */
    private fun awaitVisibleImpression(view: View, decision: AuctionDecision) {
        val check = object : Runnable {
            override fun run() {
                if (state == AdState.DESTROYED || view !== currentBannerView || !view.isAttachedToWindow) return
                val rect = Rect()
                val visible = view.isShown &&
                    view.getGlobalVisibleRect(rect) &&
                    view.height > 0 && rect.height() * 2 >= view.height
                if (visible) reportImpression(decision) else view.postDelayed(this, 250)
            }
        }
        view.post(check)
    }

    /**
     * Events without a decision are dropped. Each event carries the current session id and the
     * showId, if one has been set.
     */
    private fun fireEvent(
        event: String,
        decision: AuctionDecision?,
        properties: Map<String, Any>? = null,
    ) {
        decision ?: return
        EventReporter.reportEvent(
            event = event,
            decisionId = decision.decisionId,
            requestId = requestId,
            auctionId = decision.auctionId,
            sessionId = SessionManager.getOrCreateSessionId(),
            placementId = placementId,
            adFormat = AdFormat.BANNER.value,
            provider = decision.providerCode,
            executionMode = decision.executionMode,
            properties = properties,
            showId = showId,
        )
    }

    /**
     * Posted to the main thread, and the listener is read when the post runs, so a destroy that
     * comes first suppresses the callback.
     */
    private fun notifyError(error: AdError) {
        mainHandler.post { listener?.onFailed(error) }
    }
}
