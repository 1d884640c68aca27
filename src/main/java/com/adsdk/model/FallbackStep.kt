/*
 * One fallback step: its id, execution mode, provider code and payload, all required.
 */
package com.adsdk.model

import com.adsdk.ExecutionMode

data class FallbackStep(
    val stepId: String,
    val executionMode: ExecutionMode,
    val providerCode: String,
    val deliveryPayload: DeliveryPayload
)
