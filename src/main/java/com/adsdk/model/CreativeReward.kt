/*
 * Pairs a reward type label with an integer amount, both required.
 */
package com.adsdk.model

data class CreativeReward(
    val rewardType: String,
    val rewardAmount: Int
)
