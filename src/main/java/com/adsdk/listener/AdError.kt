/*
 * Describes an ad failure as a numeric code and a message, with an optional cause and optional
 * request and auction ids. The companion gives each code a constant and a factory with a default
 * message.
 */
package com.adsdk.listener

/**
 * As a data class, two errors are equal only when all five fields match, including cause; copy can
 * attach the ids to a factory result.
 */
data class AdError(
    val code: Int,
    val message: String,
    val cause: Throwable? = null,
    val requestId: String? = null,
    val auctionId: String? = null
) {
    /**
     * The constants are compile-time, so Kotlin and Java callers can compare error.code against
     * them in when or switch branches.
     */
    companion object {
        /**
         * Codes run consecutively from 1001 to 1018, one per failure kind.
         */
        const val NO_FILL = 1001
        const val NETWORK_ERROR = 1002
        const val SERVER_ERROR = 1003
        const val LOAD_TIMEOUT = 1004
        const val SHOW_FAILED = 1005
        const val INVALID_SIGNATURE = 1006
        const val INIT_FAILED = 1007
        const val NOT_INITIALIZED = 1008
        const val INVALID_REQUEST = 1009
        const val INVALID_PLACEMENT = 1010
        const val LOAD_IN_PROGRESS = 1011
        const val AD_NOT_READY = 1012
        const val AD_DESTROYED = 1013
        const val REWARD_VERIFY_FAILED = 1014
        const val PRIVACY_RESTRICTED = 1015
        const val UNSUPPORTED_EXECUTION_MODE = 1016
        const val ADAPTER_ERROR = 1017
        const val PROVIDER_CAPABILITY_MISMATCH = 1018
        
        /**
         * Each factory sets only code and message, so cause, requestId and auctionId stay null;
         * for example, noFill() gives code 1001 with the message No fill.
         */
        fun noFill(msg: String = "No fill") = AdError(NO_FILL, msg)
        fun networkError(msg: String = "Network error") = AdError(NETWORK_ERROR, msg)
        fun serverError(msg: String = "Server error") = AdError(SERVER_ERROR, msg)
        fun loadTimeout(msg: String = "Load timeout") = AdError(LOAD_TIMEOUT, msg)
        fun showFailed(msg: String = "Show failed") = AdError(SHOW_FAILED, msg)
        fun invalidSignature(msg: String = "Invalid signature") = AdError(INVALID_SIGNATURE, msg)
        fun initFailed(msg: String = "Init failed") = AdError(INIT_FAILED, msg)
        fun notInitialized(msg: String = "SDK not initialized") = AdError(NOT_INITIALIZED, msg)
        fun invalidRequest(msg: String = "Invalid request") = AdError(INVALID_REQUEST, msg)
        fun invalidPlacement(msg: String = "Invalid placement") = AdError(INVALID_PLACEMENT, msg)
        fun loadInProgress(msg: String = "Load in progress") = AdError(LOAD_IN_PROGRESS, msg)
        fun adNotReady(msg: String = "Ad not ready") = AdError(AD_NOT_READY, msg)
        fun adDestroyed(msg: String = "Ad destroyed") = AdError(AD_DESTROYED, msg)
        fun rewardVerifyFailed(msg: String = "Reward verify failed") = AdError(REWARD_VERIFY_FAILED, msg)
        fun privacyRestricted(msg: String = "Privacy restricted") = AdError(PRIVACY_RESTRICTED, msg)
        fun unsupportedExecutionMode(msg: String = "Unsupported execution mode") = AdError(UNSUPPORTED_EXECUTION_MODE, msg)
        fun adapterError(msg: String = "Adapter error") = AdError(ADAPTER_ERROR, msg)
        fun providerCapabilityMismatch(msg: String = "Provider capability mismatch") = AdError(PROVIDER_CAPABILITY_MISMATCH, msg)
    }
}
