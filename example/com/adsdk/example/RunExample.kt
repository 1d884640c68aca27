package com.adsdk.example

import android.content.Intent
import android.os.Looper
import android.view.View
import com.adsdk.adapters.admob.StandInNetworkProvider
import com.adsdk.stubs.AdServerStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Runs [ExampleActivity] under Robolectric against the stand-ins in stubs/, and taps the
 * stand-in ad's close button as a user would. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class RunExample {
    @Test
    fun run() {
        AdServerStub().start().use { server ->
            server.trustAssetsCertificate()
            val intent = Intent().putExtra(ExampleActivity.EXTRA_BASE_URL, server.baseUrl)
            val activity = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup().get()
            val deadline = System.currentTimeMillis() + 30_000
            // The server grants the reward after verifying it, so it can come after "closed".
            while ("closed" !in ExampleActivity.log || ExampleActivity.log.none { it.startsWith("rewarded") }) {
                check(System.currentTimeMillis() < deadline) { "The example did not finish: ${ExampleActivity.log}" }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                activity.window.decorView.findViewWithTag<View>(StandInNetworkProvider.CLOSE_VIEW_TAG)?.performClick()
                Thread.sleep(10)
            }
        }
    }
}
