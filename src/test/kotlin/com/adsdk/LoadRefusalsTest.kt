/*
 * Checks that requests the SDK must refuse report the matching AdError code as their first
 * callback. The cases are bad init arguments, loads before init, a show before fill, a second load
 * while one runs, a load after destroy and an unknown placement.
 */
package com.adsdk

import com.adsdk.ads.InterstitialAd
import com.adsdk.listener.AdError
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LoadRefusalsTest {
    /**
     * Only the first recorded callback is compared, and any later ones are ignored.
     */
    private fun outcome(start: (Recorder) -> Unit) = firstCall(start).calls.first()

    @Test
    fun initRefusesBadArguments() {
        resetSdk()
        val app = RuntimeEnvironment.getApplication()
        assertEquals("failure:${AdError.INVALID_REQUEST}", outcome { MoAdSdk.init(app, "", "key", listener = it) })
        assertEquals("failure:${AdError.INVALID_REQUEST}", outcome { MoAdSdk.init("not a context", "demo-app", "key", listener = it) })
    }

    @Test
    fun loadsAreRefusedBeforeInitWhileLoadingAndAfterDestroy() {
        resetSdk()
        assertEquals("failed:${AdError.NOT_INITIALIZED}", outcome { MoAdSdk.loadRewarded("rewarded_main", it) })
        assertEquals("failed:${AdError.NOT_INITIALIZED}", outcome { MoAdSdk.loadNative("native_main", it) })

        initSdk()
        val ad = InterstitialAd("interstitial_image")
        // Showing before the load has filled is refused.
        assertEquals("failed:${AdError.AD_NOT_READY}", outcome { ad.loadAd(it); ad.show(Any()) })
        // The test expects the first load to be still unfinished here, so a second loadAd on the
        // same ad is refused.
        assertEquals("failed:${AdError.LOAD_IN_PROGRESS}", outcome { ad.loadAd(it) })
        ad.destroy()
        assertEquals("failed:${AdError.AD_DESTROYED}", outcome { ad.loadAd(it) })
        assertEquals("failed:${AdError.NO_FILL}", outcome { MoAdSdk.loadInterstitial("unknown_placement", it) })
    }
}
