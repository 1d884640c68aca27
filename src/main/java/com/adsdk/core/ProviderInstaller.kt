package com.adsdk.core

import android.content.Context

/**
 * Implemented by each ad network adapter as a Kotlin object; [AdapterDiscovery] finds it by class
 * name and calls [install], which registers the adapter's providers with [ProviderManager].
 */
interface ProviderInstaller {
    fun install(context: Context)
}
