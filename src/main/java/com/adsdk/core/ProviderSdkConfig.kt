package com.adsdk.core

/**
 * One entry of the init response's providerConfigs; providerCode is lowercased by the parser.
 */
data class ProviderSdkConfig(
    val providerCode: String,
    val enabled: Boolean,
    val sdkConfig: Map<String, Any?>
)
