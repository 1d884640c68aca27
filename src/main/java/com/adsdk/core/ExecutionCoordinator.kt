package com.adsdk.core

import com.adsdk.AdFormat
import com.adsdk.ExecutionMode
import com.adsdk.model.AuctionDecision
import com.adsdk.model.FallbackStep
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs an auction decision: the winner first, then each step of its fallbackPlan in order, until
 * one fills.
 */
internal object ExecutionCoordinator {
    data class ExecutionResult(val decision: AuctionDecision)

    private val timeoutExecutor = ScheduledThreadPoolExecutor(1) { runnable ->
        Thread(runnable, "adsdk-load-timeout").apply { isDaemon = true }
    }.apply { removeOnCancelPolicy = true }

    fun execute(
        decision: AuctionDecision,
        onFilled: (ExecutionResult) -> Unit,
        onFailover: (FallbackStep) -> Unit,
        onAllFailed: (String) -> Unit
    ) = attempt(decision, 0, onFilled, onFailover, onAllFailed)

    private fun attempt(
        current: AuctionDecision,
        nextStep: Int,
        onFilled: (ExecutionResult) -> Unit,
        onFailover: (FallbackStep) -> Unit,
        onAllFailed: (String) -> Unit
    ) {
        run(current) { failure ->
            if (failure == null) return@run onFilled(ExecutionResult(current))
            // Each copy keeps the winner's fallbackPlan, so the steps are always read from it.
            val step = current.fallbackPlan.getOrNull(nextStep) ?: return@run onAllFailed(failure)
            onFailover(step)
            val next = current.copy(
                providerCode = step.providerCode,
                executionMode = step.executionMode,
                deliveryPayload = step.deliveryPayload
            )
            attempt(next, nextStep + 1, onFilled, onFailover, onAllFailed)
        }
    }

    /** Calls done once: with null when the decision filled, else with the reason it did not. */
    private fun run(decision: AuctionDecision, done: (String?) -> Unit) {
        val finished = AtomicBoolean(false)
        // Only the first outcome counts; a provider failure that counts is recorded for its interval.
        val finish = { failure: String?, providerFailed: Boolean ->
            if (finished.compareAndSet(false, true)) {
                if (providerFailed) DeliveryPolicy.recordRequestFailure(decision.placementId, decision.providerCode)
                done(failure)
            }
        }
        when (decision.executionMode) {
            ExecutionMode.SERVER_RENDERED -> {
                val rewarded = ConfigManager.getPlacement(decision.placementId)?.adFormat
                    .equals(AdFormat.REWARDED.value, ignoreCase = true)
                RtbCreativeRenderer.prepare(decision, rewarded, { finish(null, false) }, { finish(it, false) })
            }
            ExecutionMode.CLIENT_SDK -> {
                val instruction = decision.deliveryPayload.loadInstruction
                val provider = ProviderManager.getProvider(decision.providerCode)
                if (instruction == null || provider == null) {
                    return finish("Provider ${decision.providerCode} is unavailable", false)
                }
                val providerFailed = { reason: String -> finish(reason, true) }
                val timeout = timeoutExecutor.schedule(
                    { providerFailed("Provider ${decision.providerCode} load timed out") },
                    instruction.timeoutMs.toLong(), TimeUnit.MILLISECONDS
                )
                try {
                    provider.load(instruction, object : ProviderLoadCallback {
                        override fun onLoaded() {
                            timeout.cancel(false)
                            finish(null, false)
                        }

                        override fun onFailed(errorCode: Int, errorMessage: String) {
                            timeout.cancel(false)
                            providerFailed("Provider ${decision.providerCode} failed ($errorCode): $errorMessage")
                        }
                    })
                } catch (e: Exception) {
                    timeout.cancel(false)
                    providerFailed("Provider ${decision.providerCode} failed: ${e.message}")
                }
            }
            else -> finish("Unsupported execution mode ${decision.executionMode}", false)
        }
    }
}
