/*
 * Groups an optional creative with load and offer instructions, each defaulting to null.
 */
package com.adsdk.model

data class DeliveryPayload(
    val creative: Creative? = null,
    val loadInstruction: LoadInstruction? = null,
    val offerInstruction: OfferInstruction? = null
)
