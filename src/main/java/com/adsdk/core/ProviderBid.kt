package com.adsdk.core

/**
 * A client-side bid; payload is the token that the provider loads with if the bid wins.
 */
data class ProviderBid(
    val price: Double,
    val payload: String,
    val precision: String,
    val expiresInMs: Long
)
