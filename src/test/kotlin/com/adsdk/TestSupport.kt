package com.adsdk

import android.os.Looper
import com.adsdk.ads.Reward
import com.adsdk.core.CacheManager
import com.adsdk.core.DeliveryPolicy
import com.adsdk.listener.AdError
import com.adsdk.listener.BannerListener
import com.adsdk.listener.InitListener
import com.adsdk.listener.InterstitialListener
import com.adsdk.listener.NativeListener
import com.adsdk.listener.RewardedListener
import com.adsdk.model.AdInfo
import com.adsdk.model.NativeAd
import com.adsdk.stubs.AdServerStub
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** One ad server stand-in for every test in the sandbox. */
val server: AdServerStub by lazy { AdServerStub().start().also { it.trustAssetsCertificate() } }

/** Runs the main looper until condition holds. */
fun waitFor(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "Timed out waiting" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(10)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** Puts the SDK back to uninitialized, as a new process (with a new Application) would find it. */
fun resetSdk() {
    fun field(name: String) = MoAdSdk::class.java.getDeclaredField(name).apply { isAccessible = true }
    field("initState").let { it.set(MoAdSdk, it.type.enumConstants.first()) }
    field("lifecycleRegistered").set(MoAdSdk, false)
    field("lastRefreshAtMs").set(MoAdSdk, 0L)
    DeliveryPolicy.clear()
    CacheManager.clear()
}

/** Initializes the SDK against the stand-in and returns the init listener's record. */
fun initSdk(appKey: String = "demo-app-key", debug: Boolean = false): Recorder {
    resetSdk()
    MoAdSdk.setBaseUrl(server.baseUrl)
    return firstCall { MoAdSdk.init(RuntimeEnvironment.getApplication(), "demo-app", appKey, MoAdSdkOptions(debug = debug), it) }
}

/** Starts something with a new Recorder and waits for its first callback. */
fun firstCall(start: (Recorder) -> Unit): Recorder = Recorder().also { recorder ->
    start(recorder)
    waitFor { recorder.calls.isNotEmpty() }
}

/** Records every callback of every listener type as a short string. */
class Recorder : InitListener, RewardedListener, InterstitialListener, BannerListener, NativeListener {
    val calls = CopyOnWriteArrayList<String>()
    var adInfo: AdInfo? = null
    var nativeAd: NativeAd? = null
    var error: AdError? = null

    override fun onSuccess() { calls += "success" }
    override fun onFailure(error: AdError) { this.error = error; calls += "failure:${error.code}" }
    override fun onLoaded(adInfo: AdInfo) { this.adInfo = adInfo; calls += "loaded" }
    override fun onLoaded(ad: NativeAd) { nativeAd = ad; adInfo = ad.adInfo; calls += "loaded" }
    override fun onFailed(error: AdError) { this.error = error; calls += "failed:${error.code}" }
    override fun onOpened(adInfo: AdInfo) { calls += "opened" }
    override fun onClicked(adInfo: AdInfo) { calls += "clicked" }
    override fun onRewarded(reward: Reward, adInfo: AdInfo) { calls += "rewarded:${reward.rewardType}:${reward.rewardAmount}" }
    override fun onClosed(adInfo: AdInfo) { calls += "closed" }
}
