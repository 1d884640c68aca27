/*
 * Keeps the old name working as a deprecated, empty subinterface of MoAdBannerListener.
 */
package com.adsdk.listener

@Deprecated("BannerListener is too generic; use MoAdBannerListener", ReplaceWith("MoAdBannerListener"))
interface BannerListener : MoAdBannerListener
