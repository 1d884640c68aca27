/*
 * Declares the contract each ad network adapter meets. Load results arrive through a callback,
 * readiness, show and destroy are keyed by ad unit id, and the supports flags tell callers which
 * optional features apply.
 */
package com.adsdk.core

import com.adsdk.ExecutionMode
import com.adsdk.model.LoadInstruction

/**
 * Adapter 接口。
 * 每个广告商实现此接口。
 */
internal interface AdProvider {
    /**
     * AdRequestBuilder uses providerCode as the key of the bidding signal map and as the prefix of
     * each instanceId.
     */
    val providerCode: String
    val providerType: String
    val executionMode: ExecutionMode

    /**
     * 加载广告，结果通过 [ProviderLoadCallback] 回调。
     */
    fun load(loadContext: LoadInstruction, callback: ProviderLoadCallback)

    /** 当前缓存的广告是否已就绪 */
    fun isReady(adUnitId: String): Boolean

    /** 展示广告 */
    fun show(adUnitId: String, host: Any, callback: ProviderShowCallback): Boolean

    /** 销毁广告实例 */
    fun destroy(adUnitId: String)

    /** Bidding ADN Token 获取 */
    fun getBiddingToken(): String?

    val supportsBiddingToken: Boolean
    val supportsClientLoad: Boolean
    val supportsServerCreative: Boolean
    val supportsPaidEvent: Boolean
}
