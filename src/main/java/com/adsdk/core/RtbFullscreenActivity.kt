/*
 * Shows one cached fullscreen ad creative (video, HTML or image) and reports its lifecycle to a
 * ShowCallback handed over by token. A caller registers the callback in the companion map and puts
 * the token in the launching intent. onCreate takes the callback out of the map, builds the
 * creative view, and wires the listeners that report opened, impression, click, progress,
 * completion and failure. Atomic flags make each of those events fire at most once. The `terminal`
 * flag records that a failure or close was already reported, so onDestroy sends onClosed only when
 * nothing ended the show first.
 */
package com.adsdk.core

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.VideoView
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

class RtbFullscreenActivity : Activity() {
    companion object {
        const val EXTRA_CALLBACK_TOKEN = "adsdk.rtb.callback_token"
        const val EXTRA_CREATIVE_ID = "adsdk.rtb.creative_id"
        const val EXTRA_RENDER_TYPE = "adsdk.rtb.render_type"
        const val EXTRA_ASSET_PATH = "adsdk.rtb.asset_path"
        const val EXTRA_END_CARD_PATH = "adsdk.rtb.end_card_path"
        const val EXTRA_END_CARD_MIME = "adsdk.rtb.end_card_mime"
        const val EXTRA_END_CARD_SOURCE_URL = "adsdk.rtb.end_card_source_url"
        const val EXTRA_CLICK_URL = "adsdk.rtb.click_url"
        const val EXTRA_SOURCE_URL = "adsdk.rtb.source_url"

        /**
         * The launching Intent carries only the string token, so the callback object waits here,
         * keyed by that token, until onCreate takes it.
         */
        private val callbacks = ConcurrentHashMap<String, RtbCreativeRenderer.ShowCallback>()
        internal fun registerCallback(callback: RtbCreativeRenderer.ShowCallback): String {
            // A random UUID keeps tokens apart when several shows are pending at once.
            val token = UUID.randomUUID().toString()
            callbacks[token] = callback
            return token
        }

        /**
         * Drops an entry that onCreate has not yet taken; after onCreate the entry is already
         * gone.
         */
        fun removeCallback(callbackToken: String) {
            callbacks.remove(callbackToken)
        }
    }

    private var callback: RtbCreativeRenderer.ShowCallback? = null
    /**
     * Set by fail or onDestroy. Once true, the progress poll stops rescheduling and onDestroy no
     * longer sends onClosed.
     */
    private var terminal = false
    private val opened = AtomicBoolean(false)
    private val impressed = AtomicBoolean(false)
    private val clicked = AtomicBoolean(false)
    private val completed = AtomicBoolean(false)
    /**
     * Bound to the main looper so the poll reads VideoView state on the UI thread.
     */
    private val progressHandler = Handler(Looper.getMainLooper())
    private val milestoneTracker = VideoMilestoneTracker()
    private var videoView: VideoView? = null
    private val webViews = mutableListOf<WebView>()
    /**
     * Remembers across onPause/onResume whether playback was running, so a video the user had not
     * been watching is not restarted.
     */
    private var resumeVideoOnForeground = false
    /**
     * Reports every milestone percentage the tracker returns for the current position, then
     * reschedules itself until completion or a terminal state. It stops quietly once onDestroy has
     * cleared videoView.
     */
    private val progressPoll = object : Runnable {
        override fun run() {
            val video = videoView ?: return
            milestoneTracker.update(video.currentPosition, video.duration).forEach { percentage ->
                callback?.onVideoProgress(percentage)
            }
            if (!completed.get() && !terminal) {
                progressHandler.postDelayed(this, PROGRESS_POLL_MS)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val token = intent.getStringExtra(EXTRA_CALLBACK_TOKEN).orEmpty()
        // Removing the entry makes the token single-use. An instance recreated later with the same
        // intent finds no callback and finishes without reporting anything.
        callback = callbacks.remove(token)
        if (callback == null) {
            finish()
            return
        }
        // The cached asset is checked before any view is built; if it is missing, fail reports the
        // error and finishes.
        val assetFile = File(intent.getStringExtra(EXTRA_ASSET_PATH).orEmpty())
        if (!assetFile.exists()) {
            fail("RTB cached asset is unavailable")
            return
        }

        val root = FrameLayout(this).also { it.setBackgroundColor(Color.BLACK) }
        setContentView(root)

        val renderType = intent.getStringExtra(EXTRA_RENDER_TYPE).orEmpty()
        val clickUrl = intent.getStringExtra(EXTRA_CLICK_URL)
        val sourceUrl = intent.getStringExtra(EXTRA_SOURCE_URL)
        val endCardPath = intent.getStringExtra(EXTRA_END_CARD_PATH)
        val endCardMime = intent.getStringExtra(EXTRA_END_CARD_MIME)
        val endCardSourceUrl = intent.getStringExtra(EXTRA_END_CARD_SOURCE_URL)
        // The render type is matched case-insensitively, and any value other than video or html is
        // shown as an image.
        val creative = if (renderType.equals("video", true)) {
            VideoView(this).also { video ->
                videoView = video
                video.setVideoURI(Uri.fromFile(assetFile))
                video.setOnPreparedListener {
                    // A surface recreated after the background prepares the video again. Playback
                    // and the poll start only the first time; onResume decides on a restart.
                    if (opened.get()) return@setOnPreparedListener
                    notifyOpened()
                    video.start()
                    progressHandler.post(progressPoll)
                }
                // Impression waits for the first rendered frame rather than prepare. Returning
                // false leaves the player's own info handling in place.
                video.setOnInfoListener { _, what, _ ->
                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) notifyImpression()
                    false
                }
                // Feeding duration as the position flushes the milestones the last 250 ms poll may
                // have missed, before the end card appears and onCompleted fires once.
                video.setOnCompletionListener {
                    milestoneTracker.update(video.duration, video.duration).forEach { percentage ->
                        callback?.onVideoProgress(percentage)
                    }
                    showEndCard(root, endCardPath, endCardMime, endCardSourceUrl, clickUrl)
                    if (completed.compareAndSet(false, true)) {
                        callback?.onCompleted()
                    }
                }
                // Returning true marks the error as handled, so the completion listener does not
                // also run after a failure.
                video.setOnErrorListener { _, _, _ ->
                    fail("RTB video playback failed")
                    true
                }
            }
        } else if (renderType.equals("html", true)) {
            WebView(this).also { web ->
                webViews.add(web)
                web.settings.javaScriptEnabled = false
                web.settings.allowFileAccess = false
                web.settings.allowContentAccess = false
                web.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                val allowedHosts = listOfNotNull(sourceUrl, clickUrl)
                    .mapNotNull { Uri.parse(it).host?.lowercase() }
                    .toSet()
                web.webViewClient = object : WebViewClient() {
                    // Every navigation is cancelled by returning true. Only an https main-frame
                    // link on an allowed host is counted as a click and handed to an external
                    // viewer.
                    override fun shouldOverrideUrlLoading(
                        view: WebView,
                        request: WebResourceRequest,
                    ): Boolean {
                        val target = request.url.toString()
                        if (request.isForMainFrame &&
                            RtbCreativeRenderer.isValidHttpsUrl(target) &&
                            request.url.host?.lowercase() in allowedHosts
                        ) {
                            notifyClicked()
                            runCatching { startActivity(Intent(Intent.ACTION_VIEW, request.url)) }
                        }
                        return true
                    }

                    override fun shouldInterceptRequest(
                        view: WebView,
                        request: WebResourceRequest,
                    ): WebResourceResponse? {
                        val uri = request.url
                        val isAllowed = uri.scheme.equals("https", true) &&
                            uri.host?.lowercase() in allowedHosts
                        return if (isAllowed) null else WebResourceResponse("text/plain", "UTF-8", null)
                    }

                    // The committed page is the first visible content, so it counts as both opened
                    // and impression.
                    override fun onPageCommitVisible(view: WebView, url: String) {
                        notifyOpened()
                        notifyImpression()
                    }

                    override fun onReceivedError(
                        view: WebView,
                        request: WebResourceRequest,
                        error: WebResourceError,
                    ) {
                        // Errors on subresources are ignored; only a main-frame failure ends the
                        // show.
                        if (request.isForMainFrame) fail("RTB HTML failed to render")
                    }
                }
                // On a read failure, fail has already finished the activity. The empty string only
                // lets the block complete.
                val html = runCatching { assetFile.readText(Charsets.UTF_8) }.getOrElse {
                    fail("RTB HTML asset is unreadable")
                    ""
                }
                // Skip loading once the asset read has already failed the show.
                if (!terminal) web.loadDataWithBaseURL(sourceUrl, html, "text/html", "UTF-8", null)
            }
        } else {
            ImageView(this).also { image ->
                image.setImageURI(Uri.fromFile(assetFile))
                image.scaleType = ImageView.ScaleType.FIT_CENTER
                // Posting defers opened and impression to a later main-thread message, after the
                // view has been added below.
                image.post {
                    notifyOpened()
                    notifyImpression()
                }
            }
        }
        root.addView(creative, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // runCatching absorbs a failure to start the viewer, so the click is still reported even
        // when nothing opens.
        creative.setOnClickListener {
            notifyClicked()
            runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl))) }
        }
        // Added last so it sits on top of the creative and of any end card inserted later. Its
        // 96×96 size is in pixels.
        root.addView(ImageButton(this).also { close ->
            close.setImageDrawable(ColorDrawable(Color.TRANSPARENT))
            close.contentDescription = "Close ad"
            close.setOnClickListener { finish() }
        }, FrameLayout.LayoutParams(96, 96, Gravity.TOP or Gravity.END))
    }

    /**
     * The poll and the media are released first. onClosed follows only if neither fail nor an
     * earlier pass already ended the show.
     */
    override fun onDestroy() {
        progressHandler.removeCallbacks(progressPoll)
        videoView?.stopPlayback()
        videoView = null
        webViews.forEach { web ->
            web.stopLoading()
            web.destroy()
        }
        webViews.clear()
        super.onDestroy()
        if (!terminal) {
            terminal = true
            callback?.onClosed()
        }
        callback = null
    }

    /**
     * Clearing the callback drops every later event. The onDestroy that follows finish sees
     * terminal and skips onClosed.
     */
    internal fun fail(message: String) {
        terminal = true
        callback?.onFailed(message)
        callback = null
        finish()
    }

    /**
     * compareAndSet lets only the first caller through, whether the video prepare, the page commit
     * or the image post calls it.
     */
    internal fun notifyOpened() {
        if (opened.compareAndSet(false, true)) callback?.onOpened()
    }

    internal fun notifyImpression() {
        if (impressed.compareAndSet(false, true)) callback?.onImpression()
    }

    /**
     * The creative, the HTML links and the end card share this flag, so only the first click of
     * the show is reported.
     */
    internal fun notifyClicked() {
        if (clicked.compareAndSet(false, true)) callback?.onClicked()
    }

    private fun showEndCard(
        root: FrameLayout,
        path: String?,
        mimeType: String?,
        sourceUrl: String?,
        clickUrl: String?,
    ) {
        // With no path or no file, the end card is skipped and the finished video stays in place.
        val file = path?.let(::File)?.takeIf(File::exists) ?: return
        // Only a mime type starting with image/ gets an ImageView; any other type, or none, is
        // rendered as HTML with the same host rules as the main creative.
        val view: View = if (mimeType?.startsWith("image/") == true) {
            ImageView(this).also { image ->
                image.setImageURI(Uri.fromFile(file))
                image.scaleType = ImageView.ScaleType.FIT_CENTER
            }
        } else {
            WebView(this).also { web ->
                webViews.add(web)
                web.settings.javaScriptEnabled = false
                web.settings.allowFileAccess = false
                web.settings.allowContentAccess = false
                web.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                val allowedHosts = listOfNotNull(sourceUrl, clickUrl)
                    .mapNotNull { Uri.parse(it).host?.lowercase() }
                    .toSet()
                web.webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(
                        view: WebView,
                        request: WebResourceRequest,
                    ): Boolean {
                        if (
                            request.isForMainFrame &&
                            RtbCreativeRenderer.isValidHttpsUrl(request.url.toString()) &&
                            request.url.host?.lowercase() in allowedHosts
                        ) {
                            notifyClicked()
                            runCatching { startActivity(Intent(Intent.ACTION_VIEW, request.url)) }
                        }
                        return true
                    }

                    override fun shouldInterceptRequest(
                        view: WebView,
                        request: WebResourceRequest,
                    ): WebResourceResponse? {
                        val uri = request.url
                        val isAllowed = uri.scheme.equals("https", true) &&
                            uri.host?.lowercase() in allowedHosts
                        return if (isAllowed) null else WebResourceResponse("text/plain", "UTF-8", null)
                    }
                }
                // With sourceUrl as the base URL, relative links in the end card resolve against
                // it, then pass the host filter above.
                web.loadDataWithBaseURL(
                    sourceUrl,
                    file.readText(Charsets.UTF_8),
                    "text/html",
                    "UTF-8",
                    null,
                )
            }
        }
        // The click is recorded before the URL check, so tapping an end card with an invalid click
        // URL still counts without opening anything.
        view.setOnClickListener {
            notifyClicked()
            if (RtbCreativeRenderer.isValidHttpsUrl(clickUrl)) {
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl))) }
            }
        }
        // Index 1 puts the end card above the creative at index 0 but below the close button.
        root.addView(view, 1, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    override fun onPause() {
        // Only playback that was actually running is paused here and marked for resume.
        resumeVideoOnForeground = videoView?.isPlaying == true
        if (resumeVideoOnForeground) videoView?.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // A completed video is not restarted when the activity returns to the foreground.
        if (resumeVideoOnForeground && !completed.get()) videoView?.start()
        resumeVideoOnForeground = false
    }
}

/**
 * The video position is sampled four times per second for milestone reporting.
 */
private const val PROGRESS_POLL_MS = 250L
