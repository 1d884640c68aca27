package com.adsdk.model

/**
 * Instruction object describing an offer to display.
 */
data class OfferInstruction(
    val offerId: String,
    val targetUrl: String,
    val openMode: String? = null,
    val title: String? = null
)
