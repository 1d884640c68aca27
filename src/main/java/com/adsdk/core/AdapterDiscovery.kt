/*
 * Installs each ad network adapter present at runtime by trying a fixed list of installer class
 * names through reflection. For each class it finds, it reads the static INSTANCE field of the
 * Kotlin object and calls install with the application context. A missing class, or any other
 * exception, skips only that name, so one absent or failing adapter does not stop the rest.
 */
package com.adsdk.core

import android.content.Context

/**
 * SDK Adapter 发现机制 —— 通过反射加载已集成的广告商 Adapter 中的
 * [ProviderInstaller] 并调用其安装。
 *
 * 如果某广告商的 Adapter 未集成到 classpath，自动跳过。
 */
internal object AdapterDiscovery {

    private val installerClassNames = listOf(
        "com.adsdk.adapters.admob.AdMobAdapterInstaller",
        "com.adsdk.adapters.applovin.AppLovinAdapterInstaller",
        "com.adsdk.adapters.unity.UnityAdapterInstaller",
        "com.adsdk.adapters.vungle.VungleAdapterInstaller",
        "com.adsdk.adapters.facebook.FacebookAdapterInstaller",
        "com.adsdk.adapters.topon.TopOnAdapterInstaller",
        "com.adsdk.adapters.chartboost.ChartboostAdapterInstaller",
        "com.adsdk.adapters.bigo.BigoAdapterInstaller",
        "com.adsdk.adapters.pangle.PangleAdapterInstaller",
    )

    /**
     * 安装所有可用的 Adapter。
     * 通过反射读取 ProviderInstaller 实现类的 INSTANCE 字段，并调用其 install 方法。
     */
    fun installAvailable(context: Context) {
        for (className in installerClassNames) {
            try {
                val clazz = Class.forName(className)
                val instanceField = clazz.getField("INSTANCE")
                // If INSTANCE is not a ProviderInstaller, the safe cast yields null and that class
                // is skipped without an error.
                val installer = instanceField.get(null) as? ProviderInstaller
                installer?.install(context.applicationContext)
            } catch (_: ClassNotFoundException) {
                // Adapter 未集成，跳过
            } catch (_: Exception) {
                // 其它反射异常，跳过
            }
        }
    }
}
