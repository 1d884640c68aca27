package com.adsdk.core

/**
 * 横幅广告 Provider 额外接口。
 */
interface BannerAdProvider {
    /**
     * 将已加载的横幅广告附加到视图容器。
     * @param adUnitId 广告位标识
     * @param container 视图容器
     * @return 是否成功附加
     */
    fun attachBanner(adUnitId: String, container: Any, callback: ProviderShowCallback): Boolean

    /** 销毁指定 adUnitId 的横幅广告实例。 */
    fun destroyBanner(adUnitId: String)
}
