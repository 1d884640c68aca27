/*
 * Builds a one-shot snapshot of device, app, locale, screen, battery, audio, memory and network
 * state from a Context. collect gathers every value into one immutable DeviceInfoData, and
 * toSpecMap then turns part of it into a string-keyed map. Each private reader catches its own
 * exceptions and returns a fixed fallback, so one failing system call does not stop collect from
 * returning. The readers share no state and can run in any order. The two network fields each
 * query connectivity separately.
 */
package com.adsdk.core

import android.content.Context
import android.content.res.Configuration
import android.os.Build

object DeviceInfo {
    data class DeviceInfoData(
        val os: String,
        val osVersion: String,
        val apiLevel: Int,
        val model: String,
        val make: String,
        val deviceType: String,
        val language: String,
        val timezone: String,
        val timezoneOffsetMinutes: Int,
        val screenWidth: Int,
        val screenHeight: Int,
        val pixelRatio: Double,
        val userAgent: String,
        val adId: String,
        val limitAdTracking: Boolean,
        val installer: String,
        val batteryPercent: Int,
        val charging: Boolean,
        val volumePercent: Double,
        val memoryBytes: Long,
        val vpnEnabled: Boolean,
        val screenOn: Boolean,
        val soundEnabled: Boolean,
        val bundleId: String,
        val appVersion: String,
        val networkType: String,
        val networkRawType: String,
        val installTime: Long,
    ) {
        /**
         * Only some fields go into the map. deviceType, bundleId, appVersion, networkType,
         * networkRawType and installTime are left out, and adId is emitted under the key "gaid".
         * The values keep their Kotlin types (Int, Long, Double, Boolean, String) instead of being
         * converted to strings.
         */
        fun toSpecMap(): Map<String, Any> = mapOf(
            "os" to os,
            "osVersion" to osVersion,
            "apiLevel" to apiLevel,
            "model" to model,
            "make" to make,
            "language" to language,
            "timezone" to timezone,
            "timezoneOffsetMinutes" to timezoneOffsetMinutes,
            "screenWidth" to screenWidth,
            "screenHeight" to screenHeight,
            "pixelRatio" to pixelRatio,
            "userAgent" to userAgent,
            "gaid" to adId,
            "limitAdTracking" to limitAdTracking,
            "installer" to installer,
            "batteryPercent" to batteryPercent,
            "charging" to charging,
            "volumePercent" to volumePercent,
            "memoryBytes" to memoryBytes,
            "vpnEnabled" to vpnEnabled,
            "screenOn" to screenOn,
            "soundEnabled" to soundEnabled,
        )
    }

    /**
     * Reads live system state on every call, so two calls can return different battery, volume or
     * network values.
     */
    fun collect(context: Context): DeviceInfoData {
        val dm = context.resources.displayMetrics
        val config = context.resources.configuration
        val tz = java.util.TimeZone.getDefault()
        return DeviceInfoData(
            os = "Android",
            osVersion = Build.VERSION.RELEASE,
            apiLevel = Build.VERSION.SDK_INT,
            model = Build.MODEL,
            make = Build.MANUFACTURER,
            deviceType = if (config.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE) "Tablet" else "Phone",
            language = java.util.Locale.getDefault().toLanguageTag(),
            timezone = tz.id,
            timezoneOffsetMinutes = -(tz.rawOffset / 60000),
            screenWidth = dm.widthPixels,
            screenHeight = dm.heightPixels,
            pixelRatio = dm.density.toDouble(),
            userAgent = System.getProperty("http.agent") ?: "",
            adId = getAdvertisingId(context),
            limitAdTracking = false,
            installer = getInstaller(context),
            batteryPercent = getBatteryLevel(context),
            charging = isCharging(context),
            volumePercent = getVolume(context),
            memoryBytes = getTotalMemory(),
            vpnEnabled = false,
            screenOn = true,
            soundEnabled = true,
            bundleId = context.packageName,
            appVersion = getAppVersion(context),
            networkType = getConnectionType(context),
            networkRawType = getRawConnectionType(context),
            installTime = getInstallTime(context),
        )
    }

    /**
     * Keeps only the digits of the first line of /proc/meminfo and treats them as kilobytes. For
     * example, "MemTotal: 3891234 kB" becomes 3891234 × 1024 bytes. If a line has no digits, or
     * the read fails, the result is 0.
     */
    private fun getTotalMemory(): Long = try {
        val raf = java.io.RandomAccessFile("/proc/meminfo", "r")
        val line = raf.readLine()
        raf.close()
        line.replace(Regex("[^0-9]"), "").toLongOrNull()?.times(1024) ?: 0L
    } catch (e: Exception) { 0L }

    private fun getBatteryLevel(context: Context): Int {
        return try {
            // Registering a null receiver for the sticky battery broadcast returns the last
            // battery intent without subscribing to updates.
            val intent = context.registerReceiver(null, android.content.IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED))
            val level = intent?.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1) ?: -1
            val scale = intent?.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, -1) ?: -1
            // Scales the level to 0–100 with integer division; level 45 on scale 50 gives 90. A
            // missing level, a missing scale or any exception gives 100.
            if (level >= 0 && scale > 0) (level * 100) / scale else 100
        } catch (e: Exception) { 100 }
    }

    private fun isCharging(context: Context): Boolean {
        return try {
            val intent = context.registerReceiver(null, android.content.IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED))
            val status = intent?.getIntExtra(android.os.BatteryManager.EXTRA_STATUS, -1) ?: -1
            // A full battery also counts as charging. Neither a missing intent nor an unknown
            // status matches, so both give false.
            status == android.os.BatteryManager.BATTERY_STATUS_CHARGING || status == android.os.BatteryManager.BATTERY_STATUS_FULL
        } catch (e: Exception) { false }
    }

    private fun getAdvertisingId(context: Context): String {
        return try {
            // Reads the "advertising_id" secure setting. A missing value or any exception gives an
            // empty string.
            android.provider.Settings.Secure.getString(context.contentResolver, "advertising_id") ?: ""
        } catch (e: Exception) { "" }
    }

    private fun getInstaller(context: Context): String {
        return try {
            // getInstallSourceInfo exists from API 30 (R). Older releases use the deprecated
            // getInstallerPackageName. Either path gives "" when no installer is recorded.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                val source = context.packageManager.getInstallSourceInfo(context.packageName)
                source.installingPackageName ?: ""
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getInstallerPackageName(context.packageName) ?: ""
            }
        } catch (e: Exception) { "" }
    }

    /**
     * Calls connectionKind on its own, apart from getRawConnectionType, so the two strings can
     * disagree if the network changes between the calls.
     */
    private fun getConnectionType(context: Context): String = when (connectionKind(context)) {
        ConnectionKind.WIFI -> "wifi"
        ConnectionKind.CELLULAR -> "cellular"
        ConnectionKind.NONE -> "none"
        ConnectionKind.OTHER -> "other"
    }

    /** Maps the connection kind to a NETWORK_TYPE_* style name. */
    private fun getRawConnectionType(context: Context): String = when (connectionKind(context)) {
        ConnectionKind.WIFI -> "NETWORK_TYPE_WIFI"
        ConnectionKind.CELLULAR -> "NETWORK_TYPE_CELLULAR"
        ConnectionKind.NONE -> "NETWORK_TYPE_NONE"
        ConnectionKind.OTHER -> "NETWORK_TYPE_UNKNOWN"
    }

    private enum class ConnectionKind { WIFI, CELLULAR, NONE, OTHER }

    /**
     * Any exception, including a failed cast of the service, is reported as NONE.
     */
    private fun connectionKind(context: Context): ConnectionKind {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                // With no active network, or no capabilities for it, the result is NONE.
                val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return ConnectionKind.NONE
                when {
                    // Wi-Fi is checked first, so a network that reports both Wi-Fi and cellular
                    // transports is classed as WIFI. Other transports fall through to OTHER.
                    caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) -> ConnectionKind.WIFI
                    caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) -> ConnectionKind.CELLULAR
                    else -> ConnectionKind.OTHER
                }
            } else {
                @Suppress("DEPRECATION")
                val info = cm.activeNetworkInfo
                // Before API 23 the deprecated NetworkInfo type is used. A null info means no
                // active network, so it maps to NONE.
                when (info?.type) {
                    android.net.ConnectivityManager.TYPE_WIFI -> ConnectionKind.WIFI
                    android.net.ConnectivityManager.TYPE_MOBILE -> ConnectionKind.CELLULAR
                    null -> ConnectionKind.NONE
                    else -> ConnectionKind.OTHER
                }
            }
        } catch (e: Exception) { ConnectionKind.NONE }
    }

    private fun getVolume(context: Context): Double {
        return try {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as android.media.AudioManager
            val max = audioManager.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC)
            val current = audioManager.getStreamVolume(android.media.AudioManager.STREAM_MUSIC)
            // Returns a fraction from 0.0 to 1.0 of the music stream's maximum, not 0–100; 7 of 15
            // gives about 0.467. A non-positive max gives 0.0, and any exception gives 0.5.
            if (max > 0) current.toDouble() / max.toDouble() else 0.0
        } catch (e: Exception) { 0.5 }
    }

    private fun getInstallTime(context: Context): Long {
        return try {
            val pi = context.packageManager.getPackageInfo(context.packageName, 0)
            // firstInstallTime is in milliseconds since the epoch. A lookup failure gives 0.
            pi.firstInstallTime
        } catch (e: Exception) { 0L }
    }

    private fun getAppVersion(context: Context): String {
        return try {
            val pi = context.packageManager.getPackageInfo(context.packageName, 0)
            // A null versionName or any exception gives an empty string.
            pi.versionName ?: ""
        } catch (e: Exception) { "" }
    }
}
