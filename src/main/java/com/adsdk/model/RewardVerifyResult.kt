/*
 * Immutable outcome of a reward check; only message may be null.
 */
package com.adsdk.model

data class RewardVerifyResult(
    val granted: Boolean,
    val rewardType: String,
    val rewardAmount: Int,
    val message: String? = null
)
