/*
 * Immutable reward verification settings; only verifyMode, rewardToken and serverGrantOnly lack
 * defaults.
 */
package com.adsdk.model

data class RewardPolicy(
    val verifyMode: String,
    val rewardToken: String,
    val rewardType: String? = null,
    val rewardAmount: Int? = null,
    val verifyEndpoint: String? = null,
    val serverGrantOnly: Boolean,
    val maxVerifyDelayMs: Int? = null
)
