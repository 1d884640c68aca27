/*
 * Keeps the old name working as a deprecated, empty subinterface of MoAdInterstitialListener.
 */
package com.adsdk.listener

@Deprecated("InterstitialListener is too generic; use MoAdInterstitialListener", ReplaceWith("MoAdInterstitialListener"))
interface InterstitialListener : MoAdInterstitialListener
