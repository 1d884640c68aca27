package com.adsdk

import android.app.Activity
import com.adsdk.adapters.admob.StandInNetworkProvider
import com.adsdk.core.CacheManager
import com.adsdk.core.ProviderManager
import com.adsdk.listener.AdError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InitTest {
    @Test
    fun initReadsTheServerConfigAndRefreshesOnReturnToForeground() {
        // setup() takes the Activity through to resumed, so the stop and start below make a real
        // trip to the background and back to the foreground.
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        assertEquals(listOf("success"), initSdk().calls)
        assertTrue(MoAdSdk.isInitialized())
        assertEquals("1.0.0", MoAdSdk.getSdkVersion())
        assertEquals("rewarded_main", MoAdSdk.getConfiguredPlacementId(AdFormat.REWARDED))
        assertEquals(10, MoAdSdk.getConfiguredPlacements().size)
        // The adapter stand-in was found, configured from providerConfigs and warmed up.
        assertSame(StandInNetworkProvider, ProviderManager.getProvider("ADMOB"))
        val warmup = CacheManager.getWarmup("native_main", "admob")!!
        assertEquals("stub-bidding-token" to "success", warmup.tokenValue to warmup.fetchStatus)

        // Counts the init requests seen so far. The waitFor below needs exactly one more after the
        // return to the foreground, so if no refresh happens it fails after its 15 s timeout.
        val before = server.initRequests.get()
        activity.stop()
        activity.start()
        waitFor { server.initRequests.get() == before + 1 }
    }

    @Test
    fun initWorksInPlainModeToo() {
        assertEquals(listOf("success"), initSdk(debug = true).calls)
        assertEquals("rewarded_main", MoAdSdk.getConfiguredPlacementId(AdFormat.REWARDED))
    }

    @Test
    fun wrongAppKeyAndAlteredSignatureFailInit() {
        assertEquals(listOf("failure:${AdError.INIT_FAILED}"), initSdk(appKey = "wrong").calls)
        assertEquals(listOf("failure:${AdError.INIT_FAILED}"), initSdk(appKey = "wrong", debug = true).calls)
        // The server is shared by every test, so tamperSignature is reset in finally to keep a
        // failed assertion from altering signatures for later tests.
        server.tamperSignature = true
        try {
            assertEquals(listOf("failure:${AdError.INIT_FAILED}"), initSdk().calls)
        } finally {
            server.tamperSignature = false
        }
        // Each init above began with resetSdk, so this shows that a failed init leaves the SDK
        // uninitialized.
        assertTrue(!MoAdSdk.isInitialized())
    }
}
