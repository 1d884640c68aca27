/*
 * Deprecated alias that adds nothing to MoAdRewardedListener; the annotation points callers to
 * that replacement.
 */
package com.adsdk.listener

import kotlin.ReplaceWith

@Deprecated(
    message = "RewardedListener is too generic; use MoAdRewardedListener",
    replaceWith = ReplaceWith("MoAdRewardedListener")
)
interface RewardedListener : MoAdRewardedListener
