/*
 * Holds the SDK's app and environment settings, with defaults for every field.
 */
package com.adsdk.core

internal data class AdConfig(
    val appId: String = "",
    val appKey: String = "",
    val sdkVersion: String = "1.0.0",
    val configVersion: String = "",
    val env: String = "prod",
)
