/*
 * Keeps the old name working as a deprecated, empty subinterface of MoAdInitListener.
 */
package com.adsdk.listener

@Deprecated("InitListener is too generic; use MoAdInitListener", ReplaceWith("MoAdInitListener"))
interface InitListener : MoAdInitListener
