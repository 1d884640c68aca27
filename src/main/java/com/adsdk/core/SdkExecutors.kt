/*
 * Runs SDK background work on one shared pool of daemon threads, and reports a full pool to the
 * caller instead of throwing.
 */
package com.adsdk.core

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

internal object SdkExecutors {
    private const val MAX_QUEUED_TASKS = 128

    private val threadNumber = AtomicInteger()

    /**
     * Four busy threads fill the 128-slot queue first; only then does the pool grow toward eight
     * threads, and tasks after that are rejected.
     */
    private val ioExecutor = ThreadPoolExecutor(
        4,
        8,
        30L,
        TimeUnit.SECONDS,
        ArrayBlockingQueue(MAX_QUEUED_TASKS),
        { runnable ->
            Thread(runnable, "adsdk-io-${threadNumber.incrementAndGet()}").apply {
                isDaemon = true
            }
        },
        ThreadPoolExecutor.AbortPolicy()
    ).apply {
        allowCoreThreadTimeOut(true)
    }

    /**
     * Returns false instead of throwing when the pool rejects the task.
     */
    fun execute(block: () -> Unit): Boolean {
        return try {
            ioExecutor.execute(block)
            true
        } catch (_: RejectedExecutionException) {
            false
        }
    }
}
