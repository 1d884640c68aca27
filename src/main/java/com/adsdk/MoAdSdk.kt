/*
 * Initializes the ad SDK and serves as its public entry point for loading ads. initialize
 * validates the credentials, configures ApiClient and sends an init request on SdkExecutors. It
 * then verifies and parses the response into placement, waterfall, experiment and provider config
 * for ConfigManager and ProviderManager, and starts storage, reporters and providers. After a
 * successful init, an activity lifecycle callback re-runs initialize with forceRefresh whenever
 * the app returns to the foreground, at most once per five seconds. The load, create, show and
 * destroy APIs keep one ad object per placement for each format in concurrent maps, and the load
 * and create calls fail unless the state is INITIALIZED.
 */
package com.adsdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.adsdk.ads.BannerAd
import com.adsdk.ads.BannerPosition
import com.adsdk.ads.BannerSize
import com.adsdk.ads.InterstitialAd
import com.adsdk.ads.NativeAdBinder
import com.adsdk.ads.NativeAdLoader
import com.adsdk.ads.RewardedAd
import com.adsdk.core.AdapterDiscovery
import com.adsdk.core.BidReporter
import com.adsdk.core.ConfigManager
import com.adsdk.core.DeviceInfo
import com.adsdk.core.EventReporter
import com.adsdk.core.ProviderManager
import com.adsdk.core.ProviderSdkConfig
import com.adsdk.core.RtbCreativeRenderer
import com.adsdk.core.SdkExecutors
import com.adsdk.core.SessionManager
import com.adsdk.core.StorageManager
import com.adsdk.listener.AdError
import com.adsdk.listener.MoAdBannerListener
import com.adsdk.listener.MoAdInitListener
import com.adsdk.listener.MoAdInterstitialListener
import com.adsdk.listener.MoAdNativeListener
import com.adsdk.listener.MoAdRewardedListener
import com.adsdk.model.NativeAd
import com.adsdk.network.ApiClient
import com.google.gson.Gson
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object MoAdSdk {

    private const val SDK_VERSION = "1.0.0"
    private const val PLATFORM = "Android"
    private const val PRODUCTION_BASE_URL = "https://api.sdk.example"
    /**
     * refreshConfiguration skips a call when the wall-clock time since the last refresh is below
     * this value; for example, with the last refresh at 10_000 and now at 13_000, the gap is 3_000
     * < 5_000, so it returns.
     */
    private const val MIN_REFRESH_INTERVAL_MS = 5_000L

    /**
     * A first init moves from UNINITIALIZED to INITIALIZING and ends in INITIALIZED or
     * INIT_FAILED; a foreground refresh normally leaves INITIALIZED in place and tracks itself
     * with refreshInProgress instead.
     */
    private enum class InitState { UNINITIALIZED, INITIALIZING, INITIALIZED, INIT_FAILED }

    @Volatile private var initState = InitState.UNINITIALIZED
    private val mainHandler = Handler(Looper.getMainLooper())
    private val gson = Gson()

    /**
     * It is set during initialize only after the context argument resolves to an Android Context;
     * refreshConfiguration does nothing while it is null.
     */
    var appContext: Context? = null
        private set

    var appId: String = ""
        private set
    var appKey: String = ""
        private set
    var userId: String? = null
        private set
    /**
     * Empty means PRODUCTION_BASE_URL is used; initialize reads it on every call, including
     * refreshes.
     */
    private var baseUrl: String = ""

    /**
     * These are the options from the last call that passed validation; refreshConfiguration
     * replays them.
     */
    private var lastOptions = MoAdSdkOptions()
    /**
     * It is true only while a refresh of an already-initialized SDK is running; success and
     * failInit reset it.
     */
    @Volatile private var refreshInProgress = false
    /**
     * Every successful init or refresh calls registerForegroundRefresh, so this flag keeps the
     * lifecycle callback registered once.
     */
    private var lifecycleRegistered = false
    private var lastRefreshAtMs = 0L

    /**
     * Each map holds at most one ad per placementId; adding a new entry destroys the one it
     * replaces.
     */
    private val rewardedAds = ConcurrentHashMap<String, RewardedAd>()
    private val interstitialAds = ConcurrentHashMap<String, InterstitialAd>()
    private val bannerAds = ConcurrentHashMap<String, BannerAd>()
    private val nativeAdLoaders = ConcurrentHashMap<String, NativeAdLoader>()

    // ============ SDK Init ============

    @Synchronized
    fun init(
        context: Any,
        appId: String,
        appKey: String,
        options: MoAdSdkOptions = MoAdSdkOptions(),
        listener: MoAdInitListener
    ) {
        initialize(context, appId, appKey, options, listener, forceRefresh = false)
    }

    /**
     * This is shared by init and refreshConfiguration. The lock covers only the synchronous checks
     * and setup, since the network work runs on SdkExecutors; while that work runs, the
     * INITIALIZING state rejects a second init.
     */
    @Synchronized
    private fun initialize(
        context: Any,
        appId: String,
        appKey: String,
        options: MoAdSdkOptions,
        listener: MoAdInitListener,
        forceRefresh: Boolean
    ) {
        // This is decided before any state changes, so the refresh path, session reuse and failure
        // handling all follow one flag, which is true only for forceRefresh on an INITIALIZED SDK.
        val refreshInitializedConfig = forceRefresh && initState == InitState.INITIALIZED
        if (initState == InitState.INITIALIZED && !forceRefresh) {
            mainHandler.post { listener.onSuccess() }
            return
        }
        // A second refresh while one is running is dropped without any listener callback.
        if (forceRefresh && refreshInProgress) return
        if (initState == InitState.INITIALIZING) {
            mainHandler.post { listener.onFailure(AdError.loadInProgress("SDK is already initializing")) }
            return
        }
        // Blank credentials are rejected before they are stored, and initState becomes
        // INIT_FAILED.
        if (appId.isBlank() || appKey.isBlank()) {
            initState = InitState.INIT_FAILED
            mainHandler.post { listener.onFailure(AdError.invalidRequest("appId and appKey must not be empty")) }
            return
        }
        // A refresh keeps INITIALIZED, so the load APIs keep working while new config is fetched.
        if (refreshInitializedConfig) refreshInProgress = true else initState = InitState.INITIALIZING
        this.appId = appId
        this.appKey = appKey
        this.userId = options.userId
        lastOptions = options

        // The argument is typed Any; any value that is not a Context yields null and fails init
        // here.
        val ctx = (context as? Context)?.applicationContext
        if (ctx == null) {
            initState = InitState.INIT_FAILED
            mainHandler.post { listener.onFailure(AdError.invalidRequest("context must be an Android Context")) }
            return
        }
        appContext = ctx

        RtbCreativeRenderer.initialize(ctx)
        AdapterDiscovery.installAvailable(ctx)

        // A URL set through setBaseUrl overrides production only for initialize calls made after
        // it.
        val effectiveBaseUrl = baseUrl.ifEmpty { PRODUCTION_BASE_URL }
        ApiClient.configure(
            baseUrl = effectiveBaseUrl,
            appId = appId,
            appKey = appKey,
            sdkVersion = SDK_VERSION,
            platform = PLATFORM,
            encryptMode = if (options.debug) "plain" else "aes256-gcm"
        )

        // The session starts only on a first init; a refresh reuses the existing session id and
        // start time.
        if (!refreshInitializedConfig) SessionManager.initSession()

        // execute returns false when the job is not accepted, which is handled below.
        val submitted = SdkExecutors.execute {
            try {
                val sessionId = SessionManager.getSessionId()
                val deviceMap = DeviceInfo.collect(ctx).toSpecMap()
                val userMap = buildUserMap(options)

                val initRequestMap = mapOf(
                    "appId" to appId,
                    "appKey" to appKey,
                    "requestId" to UUID.randomUUID().toString(),
                    "sdkVersion" to SDK_VERSION,
                    "platform" to PLATFORM,
                    "session" to mapOf(
                        "sessionId" to sessionId,
                        "startTime" to SessionManager.getSessionStartTime(),
                        "isForeground" to true
                    ),
                    "device" to deviceMap,
                    "user" to userMap
                )

                val requestJson = gson.toJson(initRequestMap)
                val requestId = initRequestMap["requestId"] as String
                // This is a blocking call, made on the executor thread.
                val response = ApiClient.initSDK(requestJson, requestId).execute()

                // A null body fails init, and the signature is checked against the plain body
                // before any parsing.
                val plainBody = ApiClient.extractPlainJson(response)
                if (plainBody == null) {
                    failInit(listener, "Empty init response", refreshInitializedConfig)
                    return@execute
                }
                if (!ApiClient.verifyResponseSign(response, plainBody)) {
                    failInit(listener, "Response signature verification failed", refreshInitializedConfig)
                    return@execute
                }

                // Gson parses into an untyped Map whose numbers arrive as Double, which is why
                // each numeric field goes through Number and toInt or toLong.
                val initResp = gson.fromJson(plainBody, Map::class.java)
                // A missing configVersion is stored as an empty string.
                val configVersion = initResp["configVersion"] as? String ?: ""

                // Any feature value that is not a Boolean becomes false.
                @Suppress("UNCHECKED_CAST")
                val features = (initResp["features"] as? Map<String, Any>)
                    ?.mapValues { (it.value as? Boolean) ?: false } ?: emptyMap()

                // Entries that are not maps are dropped, and each missing field takes the default
                // shown. parallelRequestCount is clamped to 1..10: 25 becomes 10, 0 becomes 1, and
                // an absent value becomes 3.
                @Suppress("UNCHECKED_CAST")
                val placementList = (initResp["placements"] as? List<*>)
                    ?.mapNotNull { raw ->
                        val item = raw as? Map<*, *> ?: return@mapNotNull null
                        // A missing placementId becomes an empty string here, unlike in waterfall
                        // entries, where it drops the entry.
                        ConfigManager.PlacementConfig(
                            placementId = item["placementId"] as? String ?: "",
                            adFormat = item["adFormat"] as? String ?: "",
                            cacheTtl = (item["cacheTtl"] as? Number)?.toInt() ?: 3600,
                            enabled = item["enabled"] as? Boolean ?: true,
                            decisionModel = item["decisionModel"] as? String ?: "client_mixed",
                            parallelRequestCount = (item["parallelRequestCount"] as? Number)?.toInt()
                                ?.coerceIn(1, 10) ?: 3,
                            samePriceParallel = item["samePriceParallel"] as? Boolean ?: false,
                            floorPrice = (item["floorPrice"] as? Number)?.toDouble() ?: 0.0,
                            cachedOffersNum = (item["cachedOffersNum"] as? Number)?.toInt() ?: 2,
                            loadCap = (item["loadCap"] as? Number)?.toInt() ?: -1,
                            loadCapIntervalMs = (item["loadCapIntervalMs"] as? Number)?.toLong() ?: 900_000L,
                            loadFailWaitMs = (item["loadFailWaitMs"] as? Number)?.toLong() ?: 10_000L,
                            hbBidTimeoutMs = (item["hbBidTimeoutMs"] as? Number)?.toLong() ?: 10_000L,
                            hbWaitingMs = (item["hbWaitingMs"] as? Number)?.toLong() ?: 2_000L,
                            capDay = (item["capDay"] as? Number)?.toInt() ?: -1,
                            capHour = (item["capHour"] as? Number)?.toInt() ?: -1,
                            pacingMs = (item["pacingMs"] as? Number)?.toLong() ?: -1L,
                            currency = item["currency"] as? String ?: "USD",
                            accountCurrency = item["accountCurrency"] as? String ?: "USD",
                            exchangeRate = (item["exchangeRate"] as? Number)?.toDouble() ?: 1.0,
                            scenarioRewards = (item["scenarioRewards"] as? Map<String, Any>)?.mapNotNull { entry ->
                                val v = entry.value as? Map<*, *> ?: return@mapNotNull null
                                // A reward is dropped if its key, name or amount is missing; for
                                // example, "daily" to {"rewardName":"coin","rewardAmount":5.0}
                                // yields "daily" to ScenarioReward("coin", 5).
                                ConfigManager.ScenarioReward(
                                    rewardName = v["rewardName"] as? String ?: return@mapNotNull null,
                                    rewardAmount = (v["rewardAmount"] as? Number)?.toInt()
                                        ?: return@mapNotNull null
                                ).let { (entry.key?.toString() ?: return@mapNotNull null) to it }
                            }?.toMap() ?: emptyMap(),
                            upStatusOverTimeMs = (item["upStatusOverTimeMs"] as? Number)?.toLong() ?: 1_800_000L
                        )
                    } ?: emptyList()

                // Waterfall entries without placementId are dropped, and so are providers without
                // providerCode; other provider fields fall back to the defaults below.
                @Suppress("UNCHECKED_CAST")
                val waterfallConfigs = (initResp["waterfallConfigs"] as? List<*>)
                    ?.mapNotNull { raw ->
                        val item = raw as? Map<*, *> ?: return@mapNotNull null
                        ConfigManager.WaterfallConfig(
                            placementId = item["placementId"] as? String ?: return@mapNotNull null,
                            version = (item["version"] as? Number)?.toInt() ?: 0,
                            providers = (item["providers"] as? List<*>)
                                ?.mapNotNull { providerItem ->
                                    val p = providerItem as? Map<*, *> ?: return@mapNotNull null
                                    ConfigManager.WaterfallProvider(
                                        providerCode = p["providerCode"] as? String ?: return@mapNotNull null,
                                        bidMode = p["bidMode"] as? String ?: "static",
                                        sortPrice = (p["sortPrice"] as? Number)?.toDouble(),
                                        renderMode = p["renderMode"] as? String ?: "client_sdk",
                                        payload = p["payload"] as? String,
                                        placementRef = p["placementRef"] as? String,
                                        payloadExpireMs = (p["payloadExpireMs"] as? Number)?.toLong(),
                                        adSourceCacheMs = (p["adSourceCacheMs"] as? Number)?.toLong() ?: 3_600_000L,
                                        requestTimeoutMs = (p["requestTimeoutMs"] as? Number)?.toInt() ?: 10_000,
                                        adDataTimeoutMs = (p["adDataTimeoutMs"] as? Number)?.toInt() ?: -1,
                                        hbTimeoutMs = (p["hbTimeoutMs"] as? Number)?.toInt() ?: 2_000,
                                        capDay = (p["capDay"] as? Number)?.toInt() ?: -1,
                                        capHour = (p["capHour"] as? Number)?.toInt() ?: -1,
                                        pacingMs = (p["pacingMs"] as? Number)?.toLong() ?: -1L,
                                        requestFailIntervalMs = (p["requestFailIntervalMs"] as? Number)?.toLong() ?: 0L,
                                        bidFailIntervalMs = (p["bidFailIntervalMs"] as? Number)?.toLong() ?: 0L,
                                        ecpmPrecision = p["ecpmPrecision"] as? String ?: "estimated",
                                        clickTkUrl = p["clickTkUrl"] as? String,
                                        clickTkDelayMinMs = (p["clickTkDelayMinMs"] as? Number)?.toInt() ?: 0,
                                        clickTkDelayMaxMs = (p["clickTkDelayMaxMs"] as? Number)?.toInt() ?: 3_000,
                                        showTkSwitch = (p["showTkSwitch"] as? Number)?.toInt() ?: 1,
                                        clickTkSwitch = (p["clickTkSwitch"] as? Number)?.toInt() ?: 1,
                                        extras = p["extras"] as? Map<String, Any> ?: emptyMap()
                                    )
                                } ?: emptyList()
                        )
                    } ?: emptyList()

                // Values are turned into strings, so a Gson number such as 2 becomes "2.0", and
                // null becomes "".
                @Suppress("UNCHECKED_CAST")
                val experiments = (initResp["experiments"] as? Map<String, Any>)
                    ?.mapValues { it.value?.toString() ?: "" } ?: emptyMap()

                // The placements and experiments are loaded before the waterfalls that refer to
                // placements.
                ConfigManager.loadFromInitResponse(configVersion, features, placementList, experiments)
                ConfigManager.loadWaterfalls(waterfallConfigs)

                @Suppress("UNCHECKED_CAST")
                val providerConfigList = (initResp["providerConfigs"] as? List<*>)
                    ?.mapNotNull { raw ->
                        val item = raw as? Map<*, *> ?: return@mapNotNull null
                        val code = item["providerCode"] as? String ?: return@mapNotNull null
                        val sdkConfig = item["sdkConfig"] as? Map<String, Any?> ?: emptyMap()
                        // providerCode is lowercased so that codes compare without regard to case;
                        // enabled is false unless the response says true.
                        ProviderSdkConfig(
                            providerCode = code.lowercase(),
                            enabled = item["enabled"] as? Boolean ?: false,
                            sdkConfig = sdkConfig
                        )
                    } ?: emptyList()
                ProviderManager.applyConfigurations(providerConfigList)

                // StorageManager is first initialized here, after the config has parsed, so a
                // parse exception leaves it untouched.
                StorageManager.init(ctx)
                StorageManager.putString("sdk.controller.version", configVersion)

                // Disk queues are set up before auto flush starts, so flushing has its queues
                // ready.
                EventReporter.initDiskQueue(ctx)
                BidReporter.initDiskQueue(ctx)
                ProviderManager.initializeProviders()
                ProviderManager.initWarmup()
                EventReporter.startAutoFlush()
                BidReporter.startAutoFlush()

                // The state flips only after every setup step has succeeded; the listener then
                // hears success on the main thread.
                initState = InitState.INITIALIZED
                refreshInProgress = false
                registerForegroundRefresh(ctx)
                mainHandler.post { listener.onSuccess() }
            } catch (e: Exception) {
                // Network, parsing and cast exceptions all land here, and on a refresh the
                // previous config stays active.
                failInit(listener, e.message ?: "Init failed", refreshInitializedConfig)
            }
        }
        if (!submitted) {
            failInit(listener, "SDK background queue is full", refreshInitializedConfig)
        }
    }

    /**
     * keepPreviousConfig is true for refreshes, so initState stays INITIALIZED and the current
     * config stays usable; the listener is called on the main thread.
     */
    private fun failInit(
        listener: MoAdInitListener,
        message: String,
        keepPreviousConfig: Boolean = false
    ) {
        refreshInProgress = false
        if (!keepPreviousConfig) initState = InitState.INIT_FAILED
        mainHandler.post { listener.onFailure(AdError.initFailed(message)) }
    }

    private fun registerForegroundRefresh(context: Context) {
        if (lifecycleRegistered) return
        // Callbacks can only be registered on an Application; any other context returns without
        // setting lifecycleRegistered, so a later call can try again.
        val application = context.applicationContext as? Application ?: return
        lifecycleRegistered = true
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            // These counters are plain vars because lifecycle callbacks arrive on the main thread.
            private var startedActivities = 0
            private var backgroundSeen = false

            override fun onActivityStarted(activity: Activity) {
                // A refresh happens only on the 0 to 1 transition after a background period. For
                // example, A starts with no refresh, A stops and backgroundSeen is set, then A
                // starts again and a refresh runs.
                if (startedActivities == 0 && backgroundSeen) refreshConfiguration()
                startedActivities++
            }

            override fun onActivityStopped(activity: Activity) {
                // The clamp keeps the count at 0 or above when a stop arrives for an activity
                // started before registration.
                startedActivities = (startedActivities - 1).coerceAtLeast(0)
                if (startedActivities == 0) backgroundSeen = true
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /**
     * This is triggered from the lifecycle callback, and its result goes to a listener that
     * ignores it.
     */
    internal fun refreshConfiguration() {
        val ctx = appContext ?: return
        val now = System.currentTimeMillis()
        if (!isInitialized() || refreshInProgress || now - lastRefreshAtMs < MIN_REFRESH_INTERVAL_MS) return
        // The timestamp is set before initialize, so a call that initialize then drops still
        // counts toward the five-second gap.
        lastRefreshAtMs = now
        initialize(
            context = ctx,
            appId = appId,
            appKey = appKey,
            options = lastOptions,
            listener = object : MoAdInitListener {
                override fun onSuccess() {}
                override fun onFailure(error: AdError) {}
            },
            forceRefresh = true
        )
    }

    /**
     * Only options that are not null are sent, so an absent consent is left out rather than sent
     * as null.
     */
    private fun buildUserMap(options: MoAdSdkOptions): Map<String, Any> {
        val map = mutableMapOf<String, Any>()
        options.userId?.let { map["userId"] = it }
        options.coppa?.let { map["coppa"] = it }
        options.gdprConsent?.let { map["gdprConsent"] = it }
        return map
    }

    // ============ Load APIs ============

    fun loadRewarded(placementId: String, listener: MoAdRewardedListener) {
        // The not-initialized error is posted to the main thread like the ad callbacks, and
        // nothing is stored.
        if (!isInitialized()) { mainHandler.post { listener.onFailed(AdError.notInitialized()) }; return }
        val ad = RewardedAd(placementId)
        // put returns the previous ad for this placement, which is destroyed so that only the new
        // one stays live.
        rewardedAds.put(placementId, ad)?.destroy()
        ad.loadAd(listener)
    }

    fun showRewarded(host: Any, placementId: String) {
        // This does nothing if no rewarded ad was loaded for the placement or if it was destroyed.
        rewardedAds[placementId]?.show(host)
    }

    fun destroyRewarded(placementId: String) { rewardedAds.remove(placementId)?.destroy() }

    fun loadInterstitial(placementId: String, listener: MoAdInterstitialListener) {
        if (!isInitialized()) { mainHandler.post { listener.onFailed(AdError.notInitialized()) }; return }
        val ad = InterstitialAd(placementId)
        // Like rewarded ads, this replaces and destroys any interstitial already held for the
        // placement.
        interstitialAds.put(placementId, ad)?.destroy()
        ad.loadAd(listener)
    }

    fun showInterstitial(host: Any, placementId: String) {
        interstitialAds[placementId]?.show(host)
    }

    fun destroyInterstitial(placementId: String) { interstitialAds.remove(placementId)?.destroy() }

    fun createBanner(
        container: Any, placementId: String, size: BannerSize,
        position: BannerPosition = BannerPosition.BOTTOM, listener: MoAdBannerListener
    ) {
        if (!isInitialized()) { mainHandler.post { listener.onFailed(AdError.notInitialized()) }; return }
        val ad = BannerAd(placementId, size, position)
        // Creating a banner for a placement that already has one destroys the old banner before
        // the new one attaches.
        bannerAds.put(placementId, ad)?.destroy()
        ad.attachTo(container, listener)
    }

    fun destroyBanner(placementId: String) { bannerAds.remove(placementId)?.destroy() }

    fun loadNative(placementId: String, listener: MoAdNativeListener) {
        if (!isInitialized()) { mainHandler.post { listener.onFailed(AdError.notInitialized()) }; return }
        val loader = NativeAdLoader(placementId)
        // Each load builds a fresh loader, and the replaced loader is destroyed.
        nativeAdLoaders.put(placementId, loader)?.destroy()
        loader.load(listener)
    }

    fun bindNativeView(ad: NativeAd, rootView: Any, clickableViews: List<Any>) {
        // The loader is looked up when the click happens, so clicks after destroyNative notify
        // nothing, and clicks after a reload go to the newest loader.
        NativeAdBinder.bind(ad, rootView, clickableViews) { nativeAdLoaders[ad.adInfo.placementId]?.notifyClicked(ad.adInfo) }
    }

    fun unbindNativeView(ad: NativeAd) { NativeAdBinder.unbind(ad) }

    fun destroyNative(placementId: String) { nativeAdLoaders.remove(placementId)?.destroy() }

    // ============ State Query ============

    fun isInitialized(): Boolean = initState == InitState.INITIALIZED

    fun getSdkVersion(): String = SDK_VERSION

    /**
     * This returns what ConfigManager holds, so it is only filled in after a successful init
     * response.
     */
    fun getConfiguredPlacementId(adFormat: AdFormat): String? = ConfigManager.getPlacementIdForFormat(adFormat)

    fun getConfiguredPlacements(): List<ConfigManager.PlacementConfig> =
        ConfigManager.getPlacements()

    /**
     * The URL is only stored here; it takes effect on the next initialize, including a foreground
     * refresh, when ApiClient is configured again.
     */
    fun setBaseUrl(url: String) {
        baseUrl = url
    }
}
