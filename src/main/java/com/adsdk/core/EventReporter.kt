/*
 * Collects ad analytics events, renames legacy event names, drops unrecognized ones, and uploads
 * the rest in batches. report adds events to a bounded in-memory queue and starts a background
 * flush once 20 are waiting, and startAutoFlush also flushes every 10 seconds on the same single
 * thread. flush merges due events from a JSON file with fresh in-memory ones, sends up to 100, and
 * writes everything else back to the file, with failed batches stamped with a backoff retryAt.
 * Until initDiskQueue runs, nothing is persisted, so events left over from a flush and failed
 * batches are lost.
 */
package com.adsdk.core

import android.content.Context
import com.adsdk.ExecutionMode
import com.adsdk.model.AuctionDecision
import com.adsdk.network.ApiClient
import com.google.gson.Gson
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object EventReporter {
    /**
     * BATCH_SIZE is the queue length that triggers an async flush, while MAX_BATCH_SIZE caps the
     * number of events in one upload.
     */
    private const val BATCH_SIZE = 20
    private const val MAX_BATCH_SIZE = 100
    /**
     * When a limit is exceeded, the oldest events are dropped: the queue head in memory, or the
     * front of the list on disk.
     */
    private const val MAX_MEMORY_EVENTS = 1000
    private const val MAX_DISK_EVENTS = 5000
    private const val FLUSH_INTERVAL_MS = 10_000L
    /**
     * The one-hour cap is never reached: retryCount is capped at 8 in the shift, and 10 s × 256
     * gives 2,560,000 ms, about 43 minutes.
     */
    private const val MAX_RETRY_MS = 60 * 60 * 1000L

    private val eventQueue = ConcurrentLinkedQueue<AdEvent>()
    private val gson = Gson()
    /**
     * Flushes from flushAsync and from startAutoFlush all run on this one daemon thread, so they
     * never overlap each other.
     */
    private val flushExecutor = ScheduledThreadPoolExecutor(1) { runnable ->
        Thread(runnable, "adsdk-event-flush").apply { isDaemon = true }
    }.apply {
        removeOnCancelPolicy = true
        setExecuteExistingDelayedTasksAfterShutdownPolicy(false)
    }
    /**
     * flushScheduled keeps at most one flushAsync task pending or running, and autoFlushStarted
     * lets startAutoFlush schedule only once.
     */
    private val flushScheduled = AtomicBoolean(false)
    private val autoFlushStarted = AtomicBoolean(false)
    private var diskQueueFile: File? = null
    /**
     * Counts consecutive failed sends and is changed only inside the synchronized flush, where it
     * sets the backoff exponent.
     */
    private var retryCount = 0

    /**
     * A retryAt of 0 means the event can be sent now. Any other value is an epoch time in
     * milliseconds before which the stored event stays on disk.
     */
    data class AdEvent(
        val eventId: String,
        val event: String,
        val decisionId: String,
        val requestId: String? = null,
        val auctionId: String? = null,
        val sessionId: String? = null,
        val placementId: String? = null,
        val adFormat: String? = null,
        val provider: String? = null,
        val executionMode: String,
        val showId: String? = null,
        val timestamp: Long,
        val properties: Map<String, Any?>? = null,
        val retryAt: Long = 0L
    )

    fun initDiskQueue(context: Context) {
        diskQueueFile = File(context.filesDir, "adsdk_events_queue.json")
    }

    fun report(event: AdEvent) {
        val normalized = normalize(event) ?: return
        eventQueue.add(normalized)
        // Polling removes the oldest events, so a burst keeps only the newest 1000.
        while (eventQueue.size > MAX_MEMORY_EVENTS) {
            eventQueue.poll()
        }
        if (eventQueue.size >= BATCH_SIZE) flushAsync()
    }

    // Maps legacy event names to canonical ones; unknown events are dropped.
    internal fun normalize(event: AdEvent): AdEvent? {
        // For example, "no_fill" becomes "sdk_load_fail", while a canonical name passes through
        // unchanged, which lets reloaded disk events be normalized again safely.
        return when (event.event) {
            "fill" -> event.copy(event = "sdk_load_success")
            "no_fill" -> event.copy(event = "sdk_load_fail")
            "load_fail" -> event.copy(event = "sdk_load_fail")
            "paid" -> {
                // For "paid", properties {"ecpm": 1.5} become {"revenue": 1.5}. If revenue is
                // already set, ecpm is kept as it is. If neither key is present, revenue is set to
                // null.
                val properties = event.properties?.toMutableMap() ?: mutableMapOf()
                if (!properties.containsKey("revenue")) {
                    properties["revenue"] = properties.remove("ecpm")
                }
                event.copy(event = "paid_event", properties = properties)
            }
            in CANONICAL_EVENTS -> event
            else -> null
        }
    }

    fun reportAuctionAudit(
        decision: AuctionDecision,
        placementId: String,
        adFormat: String,
        sessionId: String
    ) {
        // Emits two events per auction: hb_result lists the candidates in their given order, and
        // adsource_sort lists them with the highest bid first.
        if (decision.auctionId.isBlank() || decision.candidates.isEmpty()) return
        audit(
            decision = decision,
            sessionId = sessionId,
            placementId = placementId,
            adFormat = adFormat,
            event = "hb_result",
            properties = mapOf(
                "auctionId" to decision.auctionId,
                "bidresponselist" to decision.candidates.map {
                    mapOf(
                        "providerCode" to it.providerCode,
                        "price" to it.bidPrice,
                        "status" to it.status,
                        "precision" to it.precision
                    )
                }
            )
        )
        audit(
            decision = decision,
            sessionId = sessionId,
            placementId = placementId,
            adFormat = adFormat,
            event = "adsource_sort",
            properties = mapOf(
                "sortlist" to decision.candidates
                    .sortedWith(BidPriceDescendingComparator())
                    .map {
                        mapOf(
                            "providerCode" to it.providerCode,
                            "price" to it.bidPrice,
                            "bidMode" to it.bidMode,
                            "renderMode" to it.renderMode
                        )
                    }
            )
        )
    }

    fun reportEvent(
        event: String,
        decisionId: String,
        requestId: String,
        auctionId: String,
        sessionId: String,
        placementId: String,
        adFormat: String,
        provider: String,
        executionMode: ExecutionMode,
        properties: Map<String, Any?>? = null,
        showId: String? = null
    ) {
        // Each call gets a fresh random eventId and the current time, and the execution mode is
        // stored by its enum name.
        report(AdEvent(
            eventId = UUID.randomUUID().toString(),
            event = event,
            decisionId = decisionId,
            requestId = requestId,
            auctionId = auctionId,
            sessionId = sessionId,
            placementId = placementId,
            adFormat = adFormat,
            provider = provider,
            executionMode = executionMode.name,
            showId = showId,
            timestamp = System.currentTimeMillis(),
            properties = properties
        ))
    }

    @Synchronized
    fun flush() {
        val storedEvents = loadDiskQueue()
        val now = System.currentTimeMillis()
        // With now = 1000, events with retryAt 0 or 900 are ready, while an event with retryAt
        // 5000 stays delayed.
        val (readyEvents, delayedEvents) = storedEvents.partition { it.retryAt == 0L || it.retryAt <= now }
        val freshEvents = mutableListOf<AdEvent>()
        while (eventQueue.isNotEmpty() && freshEvents.size < MAX_BATCH_SIZE) {
            eventQueue.poll()?.let { freshEvents.add(it) }
        }
        // Disk events come first, so retried events are sent ahead of new ones.
        val pending = readyEvents + freshEvents
        val batch = pending.take(MAX_BATCH_SIZE)
        val memoryBacklog = pending.drop(MAX_BATCH_SIZE)
        // Returns without touching the file only when nothing is due and nothing is waiting.
        if (batch.isEmpty() && delayedEvents.isEmpty()) return

        // Whatever else arrived in memory is drained here so that it is persisted with the
        // backlog.
        val newQueue = mutableListOf<AdEvent>()
        while (eventQueue.isNotEmpty()) {
            eventQueue.poll()?.let { newQueue.add(it) }
        }
        val nextQueue = delayedEvents + memoryBacklog + newQueue
        // The file is rewritten before sending, so during the request it holds every event except
        // the current batch.
        saveDiskQueue(nextQueue)
        // When only delayed events exist, this pass just persists memory events and makes no
        // request.
        if (batch.isEmpty()) return

        val success = sendBatch(batch)
        if (!success) {
            // Exponential backoff, capped at MAX_RETRY_MS
            val backoffMs = (FLUSH_INTERVAL_MS * (1L shl retryCount.coerceAtMost(8))).coerceAtMost(MAX_RETRY_MS)
            retryCount++
            val retryBatch = batch.map { it.copy(retryAt = now + backoffMs) }
            // Failed events go last, so trimming to 5000 drops delayed and backlog events before
            // them.
            saveDiskQueue(nextQueue + retryBatch)
        } else {
            retryCount = 0
            saveDiskQueue(nextQueue)
        }
    }

    /**
     * Posts {"events": [...]} with a new request id for each attempt. A non-2xx response or any
     * exception counts as failure.
     */
    private fun sendBatch(events: List<AdEvent>): Boolean {
        return try {
            val data = gson.toJson(mapOf("events" to events))
            val requestId = java.util.UUID.randomUUID().toString()
            val response = ApiClient.reportEvents(data, requestId).execute()
            val ok = response.isSuccessful
            response.close()
            ok
        } catch (e: Exception) {
            false
        }
    }

    private fun flushAsync() {
        // Only the caller that flips the flag from false to true schedules work. Other callers
        // rely on the running task's re-check.
        if (!flushScheduled.compareAndSet(false, true)) return
        flushExecutor.execute {
            try {
                flush()
            } finally {
                flushScheduled.set(false)
                // The flag is cleared first and the queue is then re-checked, so events that
                // arrived during the flush start another drain.
                if (eventQueue.size >= BATCH_SIZE) {
                    flushAsync()
                }
            }
        }
    }

    fun startAutoFlush() {
        if (!autoFlushStarted.compareAndSet(false, true)) return
        // The first run comes after 10 s, and each later run starts 10 s after the previous one
        // ends.
        flushExecutor.scheduleWithFixedDelay(
            { flush() },
            FLUSH_INTERVAL_MS,
            FLUSH_INTERVAL_MS,
            TimeUnit.MILLISECONDS
        )
    }

    private fun loadDiskQueue(): List<AdEvent> {
        // A missing file, a read error or unparsable JSON all give an empty list. Loaded events
        // are normalized again, which drops unknown names.
        val file = diskQueueFile ?: return emptyList()
        if (!file.exists()) return emptyList()
        return try {
            val json = file.readText()
            val events = gson.fromJson<List<AdEvent>?>(json, PersistedEventsTypeToken().type)
                .orEmpty()
            events.mapNotNull { normalize(it) }
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun saveDiskQueue(events: List<AdEvent>) {
        val file = diskQueueFile ?: return
        try {
            // Keeps the newest 5000, meaning the tail of the list.
            val bounded = if (events.size > MAX_DISK_EVENTS) {
                events.takeLast(MAX_DISK_EVENTS)
            } else {
                events
            }
            // An empty queue deletes the file instead of writing an empty array. Write errors are
            // ignored.
            if (bounded.isEmpty()) {
                file.delete()
            } else {
                file.writeText(gson.toJson(bounded))
            }
        } catch (e: Exception) { }
    }

    private fun audit(
        decision: AuctionDecision,
        sessionId: String,
        placementId: String,
        adFormat: String,
        event: String,
        properties: Map<String, Any?>
    ) {
        // Takes the ids, provider and execution mode from the auction decision.
        reportEvent(
            event = event,
            decisionId = decision.decisionId,
            requestId = decision.requestId,
            auctionId = decision.auctionId,
            sessionId = sessionId,
            placementId = placementId,
            adFormat = adFormat,
            provider = decision.providerCode,
            executionMode = decision.executionMode,
            properties = properties
        )
    }

    /**
     * Names in this set pass through normalize unchanged. Any name outside it that has no legacy
     * mapping is dropped.
     */
    private val CANONICAL_EVENTS = setOf(
        "sdk_load_start",
        "hb_result",
        "adsource_sort",
        "sdk_load_success",
        "sdk_load_fail",
        "impression",
        "click",
        "reward_eligible",
        "reward_granted",
        "paid_event"
    )
}
