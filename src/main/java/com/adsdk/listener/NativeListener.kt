/*
 * Keeps the old name working as a deprecated, empty subinterface of MoAdNativeListener.
 */
package com.adsdk.listener

@Deprecated("NativeListener is too generic; use MoAdNativeListener", ReplaceWith("MoAdNativeListener"))
interface NativeListener : MoAdNativeListener
