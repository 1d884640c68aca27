/*
 * Wraps a single private preferences file named adsdk_storage with typed get and put helpers.
 * Until init runs, every write is dropped and every read returns its default.
 */
package com.adsdk.core

import android.content.Context
import android.content.SharedPreferences

internal object StorageManager {
    private var prefs: SharedPreferences? = null
    
    /**
     * Shared key names, so that callers read and write the same entries.
     */
    object Keys {
        const val SESSION = "sdk.session"
        const val CONFIG = "sdk.config"
        const val CACHE_META = "sdk.cache.meta"
        const val EVENTS_QUEUE = "sdk.events.queue"
        const val CONTROLLER_VERSION = "sdk.controller.version"
    }
    
    fun init(context: Context) {
        prefs = context.getSharedPreferences("adsdk_storage", Context.MODE_PRIVATE)
    }
    
    /**
     * Writes use apply, which updates memory at once and saves to disk in the background.
     */
    fun putString(key: String, value: String) {
        prefs?.edit()?.putString(key, value)?.apply()
    }
    
    fun getString(key: String, defaultValue: String = ""): String {
        return prefs?.getString(key, defaultValue) ?: defaultValue
    }
    
    fun putLong(key: String, value: Long) {
        prefs?.edit()?.putLong(key, value)?.apply()
    }
    
    fun getLong(key: String, defaultValue: Long = 0): Long {
        return prefs?.getLong(key, defaultValue) ?: defaultValue
    }
    
    fun putBoolean(key: String, value: Boolean) {
        prefs?.edit()?.putBoolean(key, value)?.apply()
    }
    
    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean {
        return prefs?.getBoolean(key, defaultValue) ?: defaultValue
    }
    
    fun remove(key: String) {
        prefs?.edit()?.remove(key)?.apply()
    }
    
    /**
     * Removes every entry in this file, not only the Keys listed above.
     */
    fun clear() {
        prefs?.edit()?.clear()?.apply()
    }
}
