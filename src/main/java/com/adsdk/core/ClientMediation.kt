/*
 * Turns an auction response into an AuctionDecision by merging server-side bids with waterfall
 * providers and bids gathered on the device. `resolve` parses the JSON, collects local bids
 * through `collectClientBids`, ranks every plan by price, picks the highest executable one and
 * keeps the rest as fallbacks. `collectClientBids` sends one request per client-bidding provider
 * on `bidExecutor`, limits concurrency with a semaphore and arms a timeout for each request on
 * `bidTimeoutExecutor`. Every way a request can end goes through `complete`, which settles it at
 * most once, so the latch and semaphore stay balanced.
 */
package com.adsdk.core

import com.adsdk.ExecutionMode
import com.adsdk.model.AuctionDecision
import com.adsdk.model.BidCandidate
import com.adsdk.model.DeliveryPayload
import com.adsdk.model.FallbackStep
import com.adsdk.model.LoadInstruction
import com.adsdk.model.RewardPolicy
import com.google.gson.Gson
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.Semaphore
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

object ClientMediation {
    /**
     * A usable bid from one client-bidding provider, kept in the map that `collectClientBids`
     * returns, keyed by provider code.
     */
    data class LocalBid(
        val providerCode: String,
        val price: Double,
        val payload: String,
        val precision: String,
        val expiresInMs: Long
    )

    private val gson = Gson()
    /**
     * Uses ten fixed threads and a queue bounded at 100; AbortPolicy throws
     * RejectedExecutionException when both are full, and `collectClientBids` treats that as a
     * failed bid. Idle core threads time out after 30 seconds, and the threads are daemons.
     */
    private val bidExecutor = ThreadPoolExecutor(
        10,
        10,
        30L,
        TimeUnit.SECONDS,
        ArrayBlockingQueue(100),
        ThreadFactory { runnable -> Thread(runnable, "adsdk-c2s-bid").apply { isDaemon = true } },
        ThreadPoolExecutor.AbortPolicy()
    ).apply { allowCoreThreadTimeOut(true) }
    /**
     * Runs the per-request timeouts on one daemon thread.
     */
    private val bidTimeoutExecutor = ScheduledThreadPoolExecutor(
        1,
        ThreadFactory { runnable -> Thread(runnable, "adsdk-c2s-timeout").apply { isDaemon = true } }
    ).apply {
        // Cancelled timeouts are removed from the queue at once, so requests that finish early do
        // not leave tasks behind; delayed tasks are dropped on shutdown.
        removeOnCancelPolicy = true
        setExecuteExistingDelayedTasksAfterShutdownPolicy(false)
    }

    // -------------------------------------------------------------------------
    // Data classes for Gson deserialization of the auction response.
    // -------------------------------------------------------------------------
    private data class AuctionResponse(
        val requestId: String = "",
        val decisionId: String = "",
        val auctionId: String = "",
        val code: String? = null,
        val ttl: Long = 3600,
        val s2sBids: List<S2SBid> = emptyList(),
        val rewardPolicy: RewardPolicy? = null
    )

    /**
     * One ranked option built from either a server bid or a waterfall provider, so `resolve` can
     * sort and filter both kinds together.
     */
    private data class CandidatePlan(
        val providerCode: String,
        val bidMode: String,
        val price: Double,
        val precision: String?,
        val token: String?,
        val executionMode: ExecutionMode,
        val payload: DeliveryPayload,
        val cacheTtlMs: Long,
        val source: BidCandidate
    )

    /**
     * Every parameter has a default, so Kotlin emits a no-argument constructor that Gson uses, and
     * fields missing from the JSON keep these values; a bid without "status" therefore counts as
     * "no_bid".
     */
    private data class S2SBid(
        val providerCode: String = "",
        val token: String? = null,
        val price: Double = 0.0,
        val renderMode: String = "server_rendered",
        val payload: DeliveryPayload = DeliveryPayload(),
        val status: String = "no_bid",
        val expireMs: Long = 3_600_000L,
        val precision: String? = null,
        val errorCode: String? = null,
        val errorMsg: String? = null
    )

    /**
     * Blocks the caller while local bids are collected, for up to the placement's bid timeout.
     * Returns null when no plan can be executed, or when a response without server bids fails to
     * parse.
     */
    fun resolve(responseJson: String, placementId: String, requestId: String): AuctionDecision? {
        // A response without "s2sBids" is parsed directly as an AuctionDecision.
        if (!responseJson.contains("\"s2sBids\"")) {
            return try {
                gson.fromJson(responseJson, AuctionDecision::class.java)
            } catch (_: Exception) { null }
        }
        /**
         * Reached only when the text contains "s2sBids"; the raw-text check above decides which
         * shape to parse.
         */
        val response = gson.fromJson(responseJson, AuctionResponse::class.java)

        val plans = mutableListOf<CandidatePlan>()
        for (s2s in response.s2sBids) {
            val mode = executionMode(s2s.renderMode)

            val source = BidCandidate(
                providerCode = s2s.providerCode,
                bidMode = "s2s",
                renderMode = s2s.renderMode,
                bidPrice = s2s.price,
                status = s2s.status,
                precision = s2s.precision,
                errorCode = s2s.errorCode,
                errorMsg = s2s.errorMsg
            )
            // Only filled bids with a provider code become plans; the rest still appear in
            // `candidates` further down.
            if (!s2s.status.equals("filled", ignoreCase = true) || s2s.providerCode.isBlank()) {
                continue
            }
            plans += CandidatePlan(
                providerCode = s2s.providerCode,
                bidMode = "s2s",
                price = s2s.price,
                precision = s2s.precision,
                token = s2s.token,
                executionMode = mode,
                payload = s2s.payload,
                cacheTtlMs = s2s.expireMs.coerceAtLeast(1_000L),
                source = source
            )
        }

        /**
         * Waterfall providers are ranked by their local bid price when one arrived, otherwise by
         * their configured sort price; a provider with neither is skipped.
         */
        val waterfall = ConfigManager.getWaterfall(placementId)
        val localBids = collectClientBids(placementId)
        for (provider in waterfall?.providers.orEmpty()) {
            if (!DeliveryPolicy.isProviderEligible(placementId, provider)) continue
            val localBid = localBids[provider.providerCode]
            // The chained elvis falls through to `continue`, so a provider with no local bid and a
            // null sortPrice adds no plan.
            val price = localBid?.price ?: provider.sortPrice ?: continue
            // A fresh local bid payload takes precedence over the payload stored in configuration.
            val token = localBid?.payload ?: ConfigManager.activePayload(provider)
            val mode = executionMode(provider.renderMode)
            // Only client-SDK providers get a load instruction, with loadId
            // "auctionId:providerCode"; other modes get an empty payload, which the executable
            // filter below drops.
            val payload = if (mode == ExecutionMode.CLIENT_SDK) {
                DeliveryPayload(
                    loadInstruction = LoadInstruction(
                        loadId = "${response.auctionId}:${provider.providerCode}",
                        providerCode = provider.providerCode,
                        placementRef = provider.placementRef.orEmpty(),
                        timeoutMs = effectiveLoadTimeout(provider),
                        payload = token,
                        payloadExpireMs = localBid?.expiresInMs ?: provider.payloadExpireMs,
                        biddingTokenRequired = true,
                        extras = provider.extras
                    )
                )
            } else {
                DeliveryPayload()
            }
            val source = BidCandidate(
                providerCode = provider.providerCode,
                bidMode = provider.bidMode,
                renderMode = provider.renderMode,
                bidPrice = price,
                sortPrice = provider.sortPrice,
                status = "filled",
                precision = localBid?.precision ?: provider.ecpmPrecision
            )
            // The cache lifetime takes the local bid expiry, then the provider payload expiry,
            // then adSourceCacheMs, capped at adSourceCacheMs and floored at one second. For
            // example, an expiry of 120000 with adSourceCacheMs 60000 gives 60000, and an expiry
            // of 500 gives 1000.
            plans += CandidatePlan(
                providerCode = provider.providerCode,
                bidMode = provider.bidMode,
                price = price,
                precision = localBid?.precision ?: provider.ecpmPrecision,
                token = token,
                executionMode = mode,
                payload = payload,
                cacheTtlMs = (localBid?.expiresInMs ?: provider.payloadExpireMs ?: provider.adSourceCacheMs)
                    .let { minOf(provider.adSourceCacheMs, it) }
                    .coerceAtLeast(1_000L),
                source = source
            )
        }

        /**
         * The sort is stable, so equal prices keep insertion order: server bids come before
         * waterfall providers, and waterfall providers stay in configured order.
         */
        val ordered = plans.sortedByDescending { it.price }
        /**
         * A plan counts only if it can actually be run: a server-rendered plan needs a creative, a
         * client-SDK plan needs a placement reference, and offer-link plans are never chosen here.
         */
        val executable = ordered.filter { plan ->
            when (plan.executionMode) {
                ExecutionMode.SERVER_RENDERED -> plan.payload.creative != null
                ExecutionMode.CLIENT_SDK -> !plan.payload.loadInstruction?.placementRef.isNullOrBlank()
                else -> false
            }
        }
        val winner = executable.firstOrNull() ?: return null

        /**
         * Lists every server bid whatever its status, plus every waterfall provider without the
         * eligibility check, so the decision reports the full field and not just the plans.
         */
        val candidates = response.s2sBids.map { s2s ->
            BidCandidate(
                providerCode = s2s.providerCode,
                bidMode = "s2s",
                renderMode = s2s.renderMode,
                bidPrice = s2s.price,
                status = s2s.status,
                precision = s2s.precision,
                errorCode = s2s.errorCode,
                errorMsg = s2s.errorMsg
            )
        } + orEmptyProviders(waterfall).map { provider ->
            val localBid = localBids[provider.providerCode]
            BidCandidate(
                providerCode = provider.providerCode,
                bidMode = provider.bidMode,
                renderMode = provider.renderMode,
                bidPrice = localBid?.price ?: provider.sortPrice ?: 0.0,
                sortPrice = provider.sortPrice,
                status = if (localBid != null || provider.sortPrice != null) "filled" else "no_fill",
                precision = localBid?.precision ?: provider.ecpmPrecision
            )
        }

        /**
         * The remaining executable plans, still in descending price order, become fallback steps
         * named local_0, local_1 and so on.
         */
        val fallbacks = executable.drop(1).mapIndexed { idx, candidate ->
            FallbackStep(
                stepId = "local_$idx",
                executionMode = candidate.executionMode,
                providerCode = candidate.providerCode,
                deliveryPayload = candidate.payload
            )
        }

        /**
         * The decision TTL in seconds is the smaller of the response ttl and the winner's cache
         * lifetime, each floored at one. For example, ttl 3600 and cacheTtlMs 45000 give 45. A
         * blank response requestId falls back to the caller's.
         */
        return AuctionDecision(
            auctionId = response.auctionId,
            requestId = response.requestId.ifBlank { requestId },
            decisionId = response.decisionId,
            providerCode = winner.providerCode,
            providerType = "SDKProvider",
            executionMode = winner.executionMode,
            deliveryPayload = winner.payload,
            rewardPolicy = response.rewardPolicy,
            fallbackPlan = fallbacks,
            ttl = minOf(response.ttl.coerceAtLeast(1L), (winner.cacheTtlMs / 1_000L).coerceAtLeast(1L)),
            shownPrice = winner.price,
            shownBidToken = winner.token,
            shownPrecision = winner.precision,
            bidMode = winner.bidMode,
            configVersion = waterfall?.version ?: 0,
            candidates = candidates,
            placementId = placementId
        )
    }

    /**
     * Matching ignores case, and any unrecognised or empty value maps to CLIENT_SDK.
     */
    private fun executionMode(value: String): ExecutionMode = when (value.lowercase()) {
        "server_rendered" -> ExecutionMode.SERVER_RENDERED
        "offer_link" -> ExecutionMode.OFFER_LINK
        else -> ExecutionMode.CLIENT_SDK
    }

    /**
     * The request timeout is clamped to 1–10 seconds. A non-negative adDataTimeoutMs, raised to at
     * least 1000, can lower it further. For example, requestTimeoutMs 15000 with adDataTimeoutMs
     * 500 gives min(10000, 1000) = 1000, and a negative adDataTimeoutMs leaves 10000.
     */
    private fun effectiveLoadTimeout(provider: ConfigManager.WaterfallProvider): Int {
        val request = provider.requestTimeoutMs.coerceIn(1_000, 10_000)
        return if (provider.adDataTimeoutMs >= 0) {
            minOf(request, provider.adDataTimeoutMs.coerceAtLeast(1_000))
        } else {
            request
        }
    }

    /**
     * Returns a snapshot holding only valid bids that arrived before the overall deadline.
     * Providers that failed or timed out are reported through `DeliveryPolicy.recordBidFailure`
     * and left out of the map.
     */
    internal fun collectClientBids(placementId: String): Map<String, LocalBid> {
        val waterfall = ConfigManager.getWaterfall(placementId) ?: return emptyMap()
        val placement = ConfigManager.getPlacement(placementId)
        // Only providers in "c2s" bid mode that pass the eligibility check are asked for a bid.
        val sources = waterfall.providers.filter {
            it.bidMode.equals("c2s", ignoreCase = true) && DeliveryPolicy.isProviderEligible(placementId, it)
        }
        if (sources.isEmpty()) return emptyMap()

        // The overall wait defaults to 10 seconds and is clamped to 1–10 seconds. The same
        // deadline bounds both waiting for a permit and each request's own timeout.
        val timeoutMs = (placement?.hbBidTimeoutMs ?: 10_000L).coerceIn(1_000L, 10_000L)
        val deadlineNanos = System.nanoTime() + timeoutMs * 1_000_000L
        val results = ConcurrentHashMap<String, LocalBid>()
        // Counts down once per source, which `complete` guarantees through its `finished` flag.
        val latch = CountDownLatch(sources.size)
        // At most this many requests run at once: the default is 3, clamped to 1–10.
        val parallel = Semaphore((placement?.parallelRequestCount ?: 3).coerceIn(1, 10))
        val forceComplete = ConcurrentLinkedQueue<() -> Unit>()
        for (source in sources) {
            val finished = AtomicBoolean(false)
            val permitHeld = AtomicBoolean(false)
            val timeoutTask = AtomicReference<ScheduledFuture<*>?>(null)
            // Registered before the task is submitted, so every source can be force-settled after
            // the overall wait, including one whose task never ran.
            forceComplete += {
                complete(finished, timeoutTask, results, source, placementId, permitHeld, parallel, latch, null, true)
            }
            try {
                bidExecutor.execute {
                    try {
                        // The source may already have been settled by the force-complete pass, for
                        // example if the task waited in the queue past the deadline.
                        if (finished.get()) return@execute
                        val remaining = deadlineNanos - System.nanoTime()
                        // Waits for a permit only until the shared deadline. Running out of time
                        // counts as a failure and counts the latch down, so the caller is not held
                        // up.
                        if (remaining <= 0 || !parallel.tryAcquire(remaining, TimeUnit.NANOSECONDS)) {
                            complete(finished, timeoutTask, results, source, placementId, permitHeld, parallel, latch, null, true)
                            return@execute
                        }
                        // A force-complete can run between acquiring the permit and setting this
                        // flag. In that case `complete` saw no permit, so the check below releases
                        // it here instead.
                        permitHeld.set(true)
                        if (finished.get()) {
                            if (permitHeld.compareAndSet(true, false)) parallel.release()
                            return@execute
                        }
                        // The request timeout is the provider's hbTimeoutMs, at least 100 ms,
                        // capped by the time left before the deadline, at least 1 ms. For example,
                        // hbTimeoutMs 3000 with 800 ms left gives 800.
                        val taskTimeout = minOf(
                            source.hbTimeoutMs.toLong().coerceAtLeast(100L),
                            TimeUnit.NANOSECONDS.toMillis((deadlineNanos - System.nanoTime()).coerceAtLeast(1L))
                                .coerceAtLeast(1L)
                        )
                        timeoutTask.set(bidTimeoutExecutor.schedule(
                            {
                                complete(finished, timeoutTask, results, source, placementId, permitHeld, parallel, latch, null, true)
                            },
                            taskTimeout, TimeUnit.MILLISECONDS
                        ))
                        // A provider that is not registered, or that cannot bid on the client,
                        // fails at once, as does a source without a placement reference.
                        val provider = ProviderManager.getProvider(source.providerCode) as? ClientBiddingAdProvider
                        if (provider == null || source.placementRef.isNullOrBlank()) {
                            complete(finished, timeoutTask, results, source, placementId, permitHeld, parallel, latch, null, true)
                            return@execute
                        }
                        provider.requestBid(source.placementRef, source.hbTimeoutMs, object : ProviderBidCallback {
                            // A bid with a non-positive price or a blank payload is recorded as a
                            // failure and not stored.
                            override fun onSuccess(bid: ProviderBid) {
                                complete(
                                    finished, timeoutTask, results, source, placementId, permitHeld, parallel, latch, bid,
                                    recordFailure = bid.price <= 0.0 || bid.payload.isBlank()
                                )
                            }

                            override fun onFailure(errorCode: Int, errorMessage: String) {
                                complete(finished, timeoutTask, results, source, placementId, permitHeld, parallel, latch, null, true)
                            }
                        })
                    } catch (_: InterruptedException) {
                        // Restores the interrupt flag before settling the source as failed.
                        Thread.currentThread().interrupt()
                        complete(finished, timeoutTask, results, source, placementId, permitHeld, parallel, latch, null, true)
                    } catch (_: Exception) {
                        complete(finished, timeoutTask, results, source, placementId, permitHeld, parallel, latch, null, true)
                    }
                }
            } catch (_: RejectedExecutionException) {
                // The queue was full, so the source fails at once and still counts the latch down.
                complete(finished, timeoutTask, results, source, placementId, permitHeld, parallel, latch, null, true)
            }
        }
        try {
            // Returns after the timeout even if some sources are still pending; their late
            // callbacks then do nothing, because `finished` is already set.
            latch.await(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        } finally {
            // Sources still pending after the overall wait are completed as failures.
            forceComplete.forEach { it() }
        }
        // Copies the concurrent map, so late writes cannot change what the caller received.
        return results.toMap()
    }

    private fun orEmptyProviders(config: ConfigManager.WaterfallConfig?): List<ConfigManager.WaterfallProvider> =
        config?.providers ?: emptyList()

    /**
     * Settles one source; the first call wins and every later call, whether from a timeout, a
     * callback, an error or the force-complete pass, does nothing. Stores a valid bid, or records
     * a failure when `recordFailure` is set, then releases the permit if held and counts the latch
     * down.
     */
    private fun complete(
        finished: AtomicBoolean,
        timeoutTask: AtomicReference<ScheduledFuture<*>?>,
        results: ConcurrentHashMap<String, LocalBid>,
        source: ConfigManager.WaterfallProvider,
        placementId: String,
        permitHeld: AtomicBoolean,
        parallel: Semaphore,
        latch: CountDownLatch,
        bid: ProviderBid?,
        recordFailure: Boolean
    ) {
        // This compare-and-set makes sure each source is stored, releases its permit and counts
        // the latch down at most once.
        if (!finished.compareAndSet(false, true)) return
        // Clears and cancels the pending timeout without interrupting it, so it cannot fire after
        // the source is settled.
        timeoutTask.getAndSet(null)?.cancel(false)
        when {
            // A bid is stored only if its price is positive and its payload is not blank;
            // otherwise the next branch can record a failure.
            bid != null && bid.price > 0 && bid.payload.isNotBlank() ->
                results[source.providerCode] = LocalBid(
                    providerCode = source.providerCode,
                    price = bid.price,
                    payload = bid.payload,
                    precision = bid.precision,
                    expiresInMs = bid.expiresInMs
                )
            recordFailure -> DeliveryPolicy.recordBidFailure(placementId, source.providerCode)
        }
        // Releases the permit only if the task had recorded holding it, so a permit is never
        // released twice or released without having been acquired.
        if (permitHeld.compareAndSet(true, false)) parallel.release()
        latch.countDown()
    }
}
