package com.adsdk.core

import android.content.Context
import com.adsdk.AdFormat
import com.adsdk.model.AuctionDecision
import com.adsdk.network.ApiClient
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.UUID
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Reports each shown ad's winning bid to the server. Records wait in a disk queue until a send
 * succeeds; a failed send leaves them there for the next flush. Every disk read and write, and
 * every send, runs on the one flush thread, so they never overlap.
 */
object BidReporter {
    private const val FLUSH_INTERVAL_MS = 10_000L
    private const val MAX_DISK_RECORDS = 5000

    private val gson = Gson()
    private val recordsType = object : TypeToken<List<ShownRecord>>() {}.type
    private val flushExecutor = ScheduledThreadPoolExecutor(1) { runnable ->
        Thread(runnable, "adsdk-bid-flush").apply { isDaemon = true }
    }
    private val autoFlushStarted = AtomicBoolean(false)
    private var diskQueueFile: File? = null

    data class ShownRecord(
        val showId: String,
        val decisionId: String,
        val auctionId: String,
        val requestId: String,
        val placementId: String,
        val adFormat: String,
        val provider: String,
        val bidMode: String?,
        val shownPrice: Double,
        val shownBidToken: String?,
        val shownPrecision: String?,
        val timestamp: Long
    )

    fun initDiskQueue(context: Context) {
        diskQueueFile = File(context.filesDir, "adsdk_bids_queue.json")
    }

    /** Records the impression for caps and pacing, queues its shown record and returns its showId. */
    fun reportShown(decision: AuctionDecision, placementId: String, adFormat: AdFormat): String {
        val now = System.currentTimeMillis()
        DeliveryPolicy.recordImpression(placementId, decision.providerCode, now)
        val record = ShownRecord(
            showId = UUID.randomUUID().toString(),
            decisionId = decision.decisionId,
            auctionId = decision.auctionId,
            requestId = decision.requestId,
            placementId = placementId,
            adFormat = adFormat.value,
            provider = decision.providerCode,
            bidMode = decision.bidMode,
            shownPrice = decision.shownPrice,
            shownBidToken = decision.shownBidToken,
            shownPrecision = decision.shownPrecision,
            timestamp = now
        )
        flushExecutor.execute {
            save(load() + record)
            flush()
        }
        return record.showId
    }

    fun startAutoFlush() {
        if (!autoFlushStarted.compareAndSet(false, true)) return
        flushExecutor.scheduleWithFixedDelay({ flush() }, FLUSH_INTERVAL_MS, FLUSH_INTERVAL_MS, TimeUnit.MILLISECONDS)
    }

    /** Sends what the disk queue holds, and drops it only when the server took it. */
    private fun flush() {
        val batch = load()
        if (batch.isEmpty()) return
        val sent = try {
            ApiClient.reportBids(gson.toJson(mapOf("bids" to batch)), UUID.randomUUID().toString())
                .execute().use { it.isSuccessful }
        } catch (_: Exception) {
            false
        }
        if (sent) save(emptyList())
    }

    private fun load(): List<ShownRecord> {
        val file = diskQueueFile?.takeIf { it.exists() } ?: return emptyList()
        return try {
            gson.fromJson<List<ShownRecord>?>(file.readText(), recordsType).orEmpty()
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun save(records: List<ShownRecord>) {
        val file = diskQueueFile ?: return
        try {
            if (records.isEmpty()) file.delete() else file.writeText(gson.toJson(records.takeLast(MAX_DISK_RECORDS)))
        } catch (_: Exception) { }
    }
}
