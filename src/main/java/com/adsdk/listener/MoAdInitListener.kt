/*
 * Reports whether SDK initialization succeeded or failed with an AdError.
 */
package com.adsdk.listener

interface MoAdInitListener {
    fun onSuccess()
    fun onFailure(error: AdError)
}
