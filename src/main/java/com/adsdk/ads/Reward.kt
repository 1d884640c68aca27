/*
 * Value object pairing a reward's type label with its integer amount.
 */
package com.adsdk.ads

data class Reward(
    val rewardType: String,
    val rewardAmount: Int,
)
