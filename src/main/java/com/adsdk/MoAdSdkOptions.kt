package com.adsdk

/** SDK-wide initialization options */
data class MoAdSdkOptions(
    val debug: Boolean = false,
    val enablePreload: Boolean = true,
    val coppa: Boolean? = null,
    val gdprConsent: Boolean? = null,
    val userId: String? = null
)
