/*
 * Checks that the deprecated Sdk facade forwards to MoAdSdk. It covers init and the state getters,
 * a native load with view binding and unbinding, and an interstitial load and destroy. It also
 * checks that a rewarded load for an unknown placement fails with NO_FILL.
 */
package com.adsdk

import android.widget.Button
import com.adsdk.listener.AdError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class LegacyFacadeTest {
    @Test
    fun legacyFacadeForwardsToMoAdSdk() {
        resetSdk()
        Sdk.setBaseUrl(server.baseUrl)
        // Sdk.init is called directly instead of through initSdk, so resetSdk and setBaseUrl are
        // done by hand first.
        val init = firstCall { Sdk.init(RuntimeEnvironment.getApplication(), "demo-app", "demo-app-key", SdkOptions(debug = true), it) }
        assertEquals(listOf("success"), init.calls)
        assertTrue(Sdk.isInitialized)
        assertEquals("1.0.0", Sdk.sdkVersion)
        assertEquals(MoAdSdk.getConfiguredPlacements(), Sdk.configuredPlacements)
        assertEquals("native_main", Sdk.getConfiguredPlacementId(AdFormat.NATIVE))

        val native = firstCall { Sdk.loadNative("native_main", it) }
        val cta = Button(RuntimeEnvironment.getApplication())
        // The list of clickable views holds a null beside the button. The button still gets a
        // click listener, and unbinding removes it again.
        Sdk.bindNativeView(native.nativeAd!!, cta, listOf(null, cta))
        assertTrue(cta.hasOnClickListeners())
        Sdk.unbindNativeView(native.nativeAd!!)
        assertFalse(cta.hasOnClickListeners())
        Sdk.destroyNative("native_main")

        val interstitial = firstCall { Sdk.loadInterstitial("interstitial_failover", it) }
        assertEquals(listOf("loaded"), interstitial.calls)
        Sdk.destroyInterstitial("interstitial_failover")
        // The interstitial Recorder is reused, so the rewarded failure becomes its second entry.
        // waitFor counts entries here because firstCall would return at once, since calls is
        // already non-empty.
        Sdk.loadRewarded("unknown_placement", interstitial)
        waitFor { interstitial.calls.size == 2 }
        assertEquals("failed:${AdError.NO_FILL}", interstitial.calls.last())
    }
}
