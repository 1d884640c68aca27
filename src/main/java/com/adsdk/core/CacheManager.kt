/*
 * Keeps two in-memory caches shared across threads: creative payloads keyed by the string cacheKey
 * builds, and warmup tokens keyed by placement and provider code. A read returns an entry only
 * before its expireAt time in milliseconds. An expired entry found on read is removed then, and
 * null is returned.
 */
package com.adsdk.core

import java.util.concurrent.ConcurrentHashMap

/**
 * 缓存管理器 - 管理创意缓存和预热缓存
 */
object CacheManager {

    // ===== Creative Cache =====

    /**
     * 创意缓存条目
     */
    data class CreativeCacheEntry(
        val cacheKey: String,
        val placementId: String,
        val adFormat: String,
        val executionMode: String,
        val payloadJson: String,
        val loadTime: Long,
        val expireAt: Long,
        val decisionId: String,
        val auctionId: String
    )

    /**
     * Entries leave only when read after expiry, invalidated, or cleared; nothing else sweeps
     * them.
     */
    private val creativeCache = ConcurrentHashMap<String, CreativeCacheEntry>()

    /**
     * 构建缓存 Key
     * 格式：cache:{appId}:{placementId}:{adFormat}
     */
    fun cacheKey(appId: String, placementId: String, adFormat: String): String {
        /**
         * Example: appId "a", placementId "p", adFormat "banner" gives "cache:a:p:banner".
         */
        return "cache:$appId:$placementId:$adFormat"
    }

    /**
     * 写入创意缓存
     */
    fun putCreative(entry: CreativeCacheEntry) {
        creativeCache[entry.cacheKey] = entry
    }

    /**
     * 读取创意缓存，自动跳过过期条目
     */
    fun getCreative(cacheKey: String): CreativeCacheEntry? {
        val entry = creativeCache[cacheKey] ?: return null
        // Equal counts as expired: an expireAt of 1000 read at time 1000 returns null.
        if (System.currentTimeMillis() >= entry.expireAt) {
            // The two-argument remove deletes only if this same entry is still stored, so a newer
            // entry put by another thread meanwhile is kept.
            creativeCache.remove(cacheKey, entry)
            return null
        }
        return entry
    }

    /**
     * 失效创意缓存
     */
    fun invalidateCreative(cacheKey: String) {
        creativeCache.remove(cacheKey)
    }

    // ===== Warmup Cache =====

    /**
     * 预热缓存条目
     */
    data class WarmupEntry(
        val placementId: String,
        val providerCode: String,
        val tokenValue: String?,
        val fetchTime: Long,
        val expireAt: Long,
        val fetchStatus: String
    )

    private val warmupCache = ConcurrentHashMap<String, WarmupEntry>()

    /**
     * 写入预热缓存
     */
    fun putWarmup(entry: WarmupEntry) {
        /**
         * A later put for the same placement and provider replaces the earlier entry.
         */
        warmupCache["${entry.placementId}:${entry.providerCode}"] = entry
    }

    /**
     * 读取预热缓存，自动跳过过期条目
     */
    fun getWarmup(placementId: String, providerCode: String): WarmupEntry? {
        val key = "$placementId:$providerCode"
        val entry = warmupCache[key] ?: return null
        if (System.currentTimeMillis() >= entry.expireAt) {
            warmupCache.remove(key, entry)
            return null
        }
        return entry
    }

    // ===== 清理 =====

    /**
     * 清空所有缓存
     */
    fun clear() {
        creativeCache.clear()
        warmupCache.clear()
    }
}
