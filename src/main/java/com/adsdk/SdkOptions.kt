/*
 * Older options type with the same fields and defaults as MoAdSdkOptions, so it converts directly.
 */
package com.adsdk

@Deprecated("SdkOptions is too generic; use MoAdSdkOptions", ReplaceWith("MoAdSdkOptions(debug, enablePreload, coppa, gdprConsent, userId)"))
data class SdkOptions(
    val debug: Boolean = false,
    val enablePreload: Boolean = true,
    val coppa: Boolean? = null,
    val gdprConsent: Boolean? = null,
    val userId: String? = null,
) {
    /**
     * The copy is positional, so the field order must match MoAdSdkOptions' constructor.
     */
    internal fun toMoAdOptions() = MoAdSdkOptions(debug, enablePreload, coppa, gdprConsent, userId)
}
