/*
 * Validates real-time-bidding creatives, saves each one's asset and optional end card into an app
 * cache folder on a background executor, and launches a fullscreen activity to show them.
 * `initialize` must run before `prepare`, which stores a `PreparedCreative` in a concurrent map
 * keyed by decision id and creative id. `show`, `preparedAsset` and `release` look up that same
 * key, and each one removes expired or unwanted entries and deletes their files. Every network
 * fetch goes through `openHttpsConnection`, which follows a bounded number of HTTPS-only redirects
 * by hand. `downloadHttps` streams into a ".part" file that is renamed onto the target only after
 * the size, MIME and image checks pass.
 */
package com.adsdk.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import com.adsdk.model.AuctionDecision
import com.adsdk.model.Creative
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

internal object RtbCreativeRenderer {
    /**
     * Receives playback events for one show; `show` registers it with `RtbFullscreenActivity`
     * under a token, which is passed to that activity in the launch intent.
     */
    interface ShowCallback {
        fun onOpened()
        fun onImpression()
        fun onClicked()
        fun onVideoProgress(percent: Int)
        fun onCompleted()
        fun onClosed()
        fun onFailed(message: String)
    }

    /**
     * `expiresAtMs` is wall-clock milliseconds. `endCardFile` and `endCardMimeType` stay null
     * unless the creative has an `endCardUrl`.
     */
    data class PreparedCreative(
        val creative: Creative,
        val assetFile: File,
        val expiresAtMs: Long,
        val endCardFile: File? = null,
        val endCardMimeType: String? = null
    )

    /**
     * 10 MiB (10,485,760 bytes) per downloaded file, checked against the declared Content-Length
     * and again against the bytes actually read.
     */
    private const val MAX_ASSET_BYTES = 10 * 1024 * 1024
    /**
     * Measured in encoded bytes, not characters, so multi-byte text reaches the cap sooner.
     */
    private const val MAX_MARKUP_BYTES = 1024 * 1024
    private const val CONNECT_TIMEOUT_MS = 5_000
    private const val READ_TIMEOUT_MS = 10_000
    /**
     * Allows up to four requests per fetch: the first request plus three redirects.
     */
    private const val MAX_REDIRECTS = 3
    private const val MAX_URL_LENGTH = 2_048
    /**
     * Caps the cache lifetime at one hour, whatever TTL the auction decision carries.
     */
    private const val MAX_CACHE_TTL_SECONDS = 3_600L
    /**
     * `openHttpsConnection` treats only these status codes as redirects; any other code, including
     * other 3xx codes, is handed back as the final response.
     */
    private val REDIRECT_CODES = setOf(
        HttpURLConnection.HTTP_MOVED_PERM,
        HttpURLConnection.HTTP_MOVED_TEMP,
        HttpURLConnection.HTTP_SEE_OTHER,
        307,
        308
    )

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Written from the executor thread in `prepare` and read from caller threads elsewhere, so it
     * must stay concurrent.
     */
    private val prepared = ConcurrentHashMap<String, PreparedCreative>()
    /**
     * Stays null until `initialize` runs; until then `prepare` fails with "not initialized".
     */
    private var cacheDirectory: File? = null

    fun initialize(context: Context) {
        // Uses the application context, so no Activity is kept alive by this singleton.
        cacheDirectory = File(context.applicationContext.cacheDir, "adsdk_rtb")
    }

    fun isSupported(creative: Creative, rewarded: Boolean = false): Boolean = validate(creative, rewarded) == null

    /**
     * Returns the message of the first rule that fails, or null when every rule passes. For
     * example, a rewarded image creative with zero width reports the rewarded rule, not the
     * dimension rule.
     */
    fun validate(creative: Creative, rewarded: Boolean = false): String? {
        if (creative.creativeId.isBlank()) return "creativeId is required"
        val type = creative.renderType.lowercase()
        if (type !in setOf("image", "video", "html")) return "Unsupported RTB renderType: ${creative.renderType}"
        if (rewarded && type != "video") return "Rewarded RTB requires a video creative"
        if (creative.width <= 0 || creative.height <= 0) return "Creative dimensions are required"
        if (!isValidHttpsUrl(creative.clickUrl)) return "HTTPS clickUrl is required"
        val assetUrl = when (type) {
            "image" -> creative.imageUrl
            "video" -> creative.videoUrl
            else -> creative.htmlUrl
        }
        // An html creative may instead carry inline markup, but only if the markup is non-blank
        // and at most 1 MiB once encoded.
        val inlineHtml = type == "html" &&
            !creative.adMarkup.isNullOrBlank() &&
            creative.adMarkup.toByteArray().size <= MAX_MARKUP_BYTES
        // An image or video creative must have its own HTTPS URL; an html creative passes with
        // either an HTTPS `htmlUrl` or usable markup.
        if (!isValidHttpsUrl(assetUrl) && !inlineHtml) return "HTTPS $type URL or valid HTML adMarkup is required"
        if (type == "video" && creative.duration <= 0) return "Video duration is required"
        if (creative.endCardUrl != null && !isValidHttpsUrl(creative.endCardUrl)) return "End card URL must use HTTPS"
        // A null impression list counts as empty, and a null `tracking` skips that check.
        if ((creative.impressionUrls ?: emptyList()).any { !isValidHttpsUrl(it) } ||
            creative.tracking?.allUrls()?.any { !isValidHttpsUrl(it) } == true
        ) return "Tracking URLs must use HTTPS"
        return null
    }

    /**
     * Callbacks run on the calling thread for early failures and cache hits, and on the executor
     * thread otherwise; neither path posts them to the main thread.
     */
    fun prepare(
        decision: AuctionDecision,
        rewarded: Boolean,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit
    ) {
        val creative = decision.deliveryPayload.creative ?: return onFailure("RTB creative is missing")
        validate(creative, rewarded)?.let { return onFailure(it) }
        val key = cacheKey(decision, creative)
        // A cache hit needs the file still on disk and the entry not expired; anything else is
        // removed and its files deleted before downloading again.
        prepared[key]?.takeIf { it.assetFile.exists() && !isExpired(it.expiresAtMs) }?.let {
            return onSuccess()
        }
        deletePrepared(prepared.remove(key))
        val directory = cacheDirectory ?: return onFailure("RTB renderer is not initialized")
        // If `execute` returns false, the task was not queued and the caller receives the
        // queue-full failure.
        if (!SdkExecutors.execute {
                try {
                    require(directory.exists() || directory.mkdirs()) { "Unable to create RTB cache" }
                    val extension = when {
                        creative.renderType.equals("image", true) -> "img"
                        creative.renderType.equals("video", true) -> "mp4"
                        else -> "html"
                    }
                    // Hashing the key gives a fixed-length, filesystem-safe name whatever
                    // characters the ids contain.
                    val output = File(directory, "${key.sha256()}.$extension")
                    // An html creative without an HTTPS htmlUrl passed validation only through its
                    // inline markup.
                    if (creative.renderType.equals("html", true) && !isValidHttpsUrl(creative.htmlUrl)) {
                        // `orEmpty` only satisfies typing, since `writeMarkup` rejects empty
                        // markup anyway.
                        writeMarkup(creative.adMarkup.orEmpty(), output)
                    } else {
                        // If the URL is absent, `requireNotNull` throws, and the catch below
                        // reports the error through `onFailure`.
                        val creativeUrl = when {
                            creative.renderType.equals("image", true) -> requireNotNull(creative.imageUrl)
                            creative.renderType.equals("video", true) -> requireNotNull(creative.videoUrl)
                            else -> requireNotNull(creative.htmlUrl)
                        }
                        downloadHttps(creativeUrl, output, creative.renderType)
                    }
                    var endCardFile: File? = null
                    var endCardMimeType: String? = null
                    // The ":end_card" suffix gives a hash distinct from the main asset's, so the
                    // two files never collide.
                    creative.endCardUrl?.let { endCardUrl ->
                        val file = File(directory, "${(key + ":end_card").sha256()}.end")
                        endCardFile = file
                        endCardMimeType = downloadHttps(endCardUrl, file, "end_card")
                    }
                    // The TTL in seconds is clamped to 1..3600. For example, a TTL of 0 gives
                    // 1,000 ms and a TTL of 7,200 gives 3,600,000 ms.
                    val ttlMs = decision.ttl.coerceIn(1, MAX_CACHE_TTL_SECONDS) * 1_000L
                    prepared[key] = PreparedCreative(
                        creative = creative,
                        assetFile = output,
                        expiresAtMs = System.currentTimeMillis() + ttlMs,
                        endCardFile = endCardFile,
                        endCardMimeType = endCardMimeType
                    )
                    onSuccess()
                } catch (error: Exception) {
                    // Every failure, including a failed `require`, reaches the caller as one
                    // prefixed message.
                    onFailure("RTB asset preparation failed: ${error.message ?: "unknown error"}")
                }
            }) onFailure("SDK background queue is full")
    }

    /**
     * Returns false at once when nothing can be launched. True means only that the launch was
     * posted; a later launch error arrives through `callback.onFailed` instead.
     */
    fun show(host: Any, decision: AuctionDecision, callback: ShowCallback): Boolean {
        val activity = host as? Activity ?: return false
        if (activity.isFinishing || activity.isDestroyed) return false
        val creative = decision.deliveryPayload.creative ?: return false
        val key = cacheKey(decision, creative)
        // Expired entries are removed and deleted here rather than shown. Whether the asset file
        // still exists is not checked.
        val asset = prepared[key]?.takeIf { !isExpired(it.expiresAtMs) } ?: run {
            deletePrepared(prepared.remove(key))
            return false
        }
        // The callback is registered before the post so the activity can find it by token; it is
        // removed again if the launch throws.
        val token = RtbFullscreenActivity.registerCallback(callback)
        mainHandler.post {
            try {
                activity.startActivity(Intent(activity, RtbFullscreenActivity::class.java).apply {
                    putExtra(RtbFullscreenActivity.EXTRA_CALLBACK_TOKEN, token)
                    putExtra(RtbFullscreenActivity.EXTRA_CREATIVE_ID, creative.creativeId)
                    putExtra(RtbFullscreenActivity.EXTRA_RENDER_TYPE, creative.renderType)
                    putExtra(RtbFullscreenActivity.EXTRA_ASSET_PATH, asset.assetFile.absolutePath)
                    putExtra(RtbFullscreenActivity.EXTRA_CLICK_URL, creative.clickUrl)
                    // This is null for creatives that use inline markup.
                    putExtra(RtbFullscreenActivity.EXTRA_SOURCE_URL, creative.htmlUrl)
                    putExtra(RtbFullscreenActivity.EXTRA_END_CARD_PATH, asset.endCardFile?.absolutePath)
                    putExtra(RtbFullscreenActivity.EXTRA_END_CARD_MIME, asset.endCardMimeType)
                    putExtra(RtbFullscreenActivity.EXTRA_END_CARD_SOURCE_URL, creative.endCardUrl)
                })
            } catch (error: Exception) {
                RtbFullscreenActivity.removeCallback(token)
                callback.onFailed(error.message ?: "Unable to launch RTB renderer")
            }
        }
        return true
    }

    /**
     * Applies the same expiry rule as `show`. Removing a key that is absent is harmless, because
     * `deletePrepared` accepts null.
     */
    fun preparedAsset(decision: AuctionDecision): File? {
        val creative = decision.deliveryPayload.creative ?: return null
        val key = cacheKey(decision, creative)
        return prepared[key]?.takeIf { !isExpired(it.expiresAtMs) }?.assetFile ?: run {
            deletePrepared(prepared.remove(key))
            null
        }
    }

    /**
     * Does nothing if the decision has no creative or was never prepared.
     */
    fun release(decision: AuctionDecision) {
        val creative = decision.deliveryPayload.creative ?: return
        deletePrepared(prepared.remove(cacheKey(decision, creative)))
    }

    fun fireTracking(url: String?) {
        if (!isValidHttpsUrl(url)) return
        // After the check above this never returns; it only narrows `url` to a non-null type.
        val trackingUrl = url ?: return
        SdkExecutors.execute {
            try {
                openHttpsConnection(trackingUrl).useConnection { connection ->
                    require(connection.responseCode in 200..299)
                    connection.inputStream.close()
                }
            } catch (_: Exception) {
                // Tracking is best-effort.
            }
        }
    }

    fun fireTrackings(urls: List<String>?) {
        // Each URL is queued as its own task, so one failing ping does not stop the others.
        urls.orEmpty().forEach { fireTracking(it) }
    }

    /**
     * Returns the response MIME type, lowercased and with parameters removed; for example,
     * "Image/PNG; q=1" becomes "image/png".
     */
    private fun downloadHttps(value: String, target: File, renderType: String): String {
        val tempFile = File(target.parentFile, target.name + ".part")
        // Removes a leftover part file from an earlier failed attempt.
        tempFile.delete()
        var mimeType = ""
        try {
            openHttpsConnection(value).useConnection { connection ->
                require(connection.responseCode in 200..299) { "HTTP ${connection.responseCode}" }
                val responseContentType = connection.contentType
                val responseMimeType = responseContentType?.substringBefore(';')?.trim()?.lowercase().orEmpty()
                require(isAllowedMimeType(renderType, responseMimeType)) {
                    "Unexpected asset MIME type: ${responseMimeType.ifBlank { "missing" }}"
                }
                mimeType = responseMimeType
                val contentLength = connection.getHeaderField("Content-Length")?.toLongOrNull()
                // A missing Content-Length is allowed, but a declared 0 or a size above the cap is
                // rejected before the body is read.
                require(contentLength == null || contentLength in 1L..MAX_ASSET_BYTES.toLong()) { "Invalid asset size" }
                var downloaded = 0L
                connection.inputStream.use { input ->
                    FileOutputStream(tempFile).use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            val count = input.read(buffer)
                            if (count <= 0) break
                            downloaded += count
                            // The check runs before writing, so at most one buffer past the cap is
                            // read and none of it is written.
                            require(downloaded <= MAX_ASSET_BYTES) { "Asset exceeds size limit" }
                            output.write(buffer, 0, count)
                        }
                    }
                }
                require(downloaded > 0) { "Empty asset" }
            }
            // Images and image end cards must decode as bitmaps; HTML end cards get no content
            // check.
            if (renderType.equals("image", true) || (renderType == "end_card" && mimeType.startsWith("image/"))) {
                requireNotNull(BitmapFactory.decodeFile(tempFile.absolutePath)) {
                    "Image asset cannot be decoded"
                }
            }
            // The old target is removed first so the rename replaces it.
            target.delete()
            require(tempFile.renameTo(target)) { "Unable to commit RTB asset" }
        } finally {
            // After a successful rename the part file no longer exists, so this only cleans up
            // after failures.
            tempFile.delete()
        }
        return mimeType
    }

    /**
     * Uses the same temp-file-then-rename approach as `downloadHttps`, so a failed write never
     * leaves a partial target.
     */
    private fun writeMarkup(markup: String, target: File) {
        val bytes = markup.toByteArray(Charsets.UTF_8)
        require(bytes.isNotEmpty() && bytes.size <= MAX_MARKUP_BYTES) { "Invalid HTML adMarkup size" }
        val tempFile = File(target.parentFile, target.name + ".part")
        try {
            FileOutputStream(tempFile).use { it.write(bytes) }
            target.delete()
            require(tempFile.renameTo(target)) { "Unable to commit RTB markup" }
        } finally {
            tempFile.delete()
        }
    }

    /**
     * Each hop is checked for HTTPS before connecting, and a relative Location is resolved against
     * the current URL. A redirect arriving on the fourth request (`redirectSerial` 3) fails the
     * `require`.
     */
    private fun openHttpsConnection(initialUrl: String): HttpURLConnection {
        var currentUrl = initialUrl
        repeat(MAX_REDIRECTS + 1) { redirectSerial ->
            require(isValidHttpsUrl(currentUrl)) { "Redirect URL must use HTTPS" }
            val connection = (URL(currentUrl).openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = false
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
            }
            // Reading `responseCode` is what actually sends the request.
            if (connection.responseCode !in REDIRECT_CODES) return connection
            val location = connection.getHeaderField("Location")
            connection.disconnect()
            require(redirectSerial < MAX_REDIRECTS && !location.isNullOrBlank()) { "Too many or invalid redirects" }
            currentUrl = URI(currentUrl).resolve(location).toString()
        }
        throw IllegalStateException("Too many redirects")
    }

    /**
     * Disconnects even when the block throws, which is how `downloadHttps` and `fireTracking`
     * release their sockets.
     */
    private inline fun <T> HttpURLConnection.useConnection(block: (HttpURLConnection) -> T): T = try {
        block(this)
    } finally {
        disconnect()
    }

    private fun cacheKey(decision: AuctionDecision, creative: Creative) =
        "${decision.decisionId}:${creative.creativeId}"

    /**
     * Produces 64 lowercase hex characters.
     */
    private fun String.sha256(): String = MessageDigest.getInstance("SHA-256")
        .digest(toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

    /**
     * Rejects null, blank, longer than 2,048 characters, non-https schemes, a missing host, user
     * info, and anything that `URI` cannot parse.
     */
    internal fun isValidHttpsUrl(value: String?): Boolean {
        if (value.isNullOrBlank() || value.length > MAX_URL_LENGTH) return false
        return try {
            val uri = URI(value)
            uri.scheme.equals("https", ignoreCase = true) && !uri.host.isNullOrBlank() && uri.userInfo == null
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Lowercases the render type with `Locale.ROOT`; callers pass a MIME type that is already
     * lowercased.
     */
    internal fun isAllowedMimeType(renderType: String, mimeType: String): Boolean =
        when (renderType.lowercase(Locale.ROOT)) {
            "html" -> mimeType == "text/html" || mimeType == "application/xhtml+xml"
            "image" -> mimeType.startsWith("image/")
            "video" -> mimeType.startsWith("video/")
            "end_card" -> mimeType.startsWith("image/") || mimeType == "text/html" ||
                mimeType == "application/xhtml+xml"
            else -> false
        }

    /**
     * An entry whose expiry equals the current time already counts as expired.
     */
    internal fun isExpired(expiresAtMs: Long, nowMs: Long = System.currentTimeMillis()): Boolean =
        expiresAtMs <= nowMs

    private fun deletePrepared(value: PreparedCreative?) {
        value?.assetFile?.delete()
        value?.endCardFile?.delete()
    }
}
