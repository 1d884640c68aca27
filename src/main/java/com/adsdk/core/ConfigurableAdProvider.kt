package com.adsdk.core

/**
 * 可配置 Provider 接口，接收 SDK 配置。
 */
interface ConfigurableAdProvider {
    /**
     * Passes a ProviderSdkConfig to the implementing provider; nothing is returned.
     */
    fun configure(config: ProviderSdkConfig)
}
