package com.adsdk.core

import java.util.concurrent.ConcurrentHashMap

/**
 * Registry of the ad network providers that the installed adapters register, keyed by lowercased
 * providerCode, and of the server's configuration for each.
 */
internal object ProviderManager {
    private const val DEFAULT_TOKEN_EXPIRE_MS = 30 * 60 * 1000L

    private val providers = ConcurrentHashMap<String, AdProvider>()
    @Volatile private var configs: Map<String, ProviderSdkConfig> = emptyMap()

    fun register(provider: AdProvider) {
        providers[provider.providerCode.lowercase()] = provider
    }

    /** Replaces the previous configurations; a provider without one counts as disabled. */
    fun applyConfigurations(list: List<ProviderSdkConfig>) {
        configs = list.associateBy { it.providerCode.lowercase() }
    }

    fun initializeProviders() {
        for ((code, provider) in providers) {
            val config = configs[code]?.takeIf { it.enabled } ?: continue
            (provider as? ConfigurableAdProvider)?.configure(config)
        }
    }

    /** The registered provider for code, ignoring case, only while its config is enabled. */
    fun getProvider(code: String): AdProvider? {
        val key = code.lowercase()
        return providers[key]?.takeIf { configs[key]?.enabled == true }
    }

    fun getRegisteredProviders(): List<AdProvider> = providers.values.toList()

    /**
     * Fetches the bidding token of every enabled provider in each placement's waterfall into the
     * warmup cache. A provider that throws or gives no token is cached as failed.
     */
    fun initWarmup() {
        for (placement in ConfigManager.getPlacements()) {
            val waterfall = ConfigManager.getWaterfall(placement.placementId) ?: continue
            for (entry in waterfall.providers) {
                val provider = getProvider(entry.providerCode)?.takeIf { it.supportsBiddingToken } ?: continue
                val token = runCatching { provider.getBiddingToken() }.getOrNull()
                val now = System.currentTimeMillis()
                CacheManager.putWarmup(CacheManager.WarmupEntry(
                    placementId = placement.placementId,
                    providerCode = entry.providerCode,
                    tokenValue = token,
                    fetchTime = now,
                    expireAt = now + (entry.payloadExpireMs ?: DEFAULT_TOKEN_EXPIRE_MS),
                    fetchStatus = if (token != null) "success" else "failed"
                ))
            }
        }
    }
}
