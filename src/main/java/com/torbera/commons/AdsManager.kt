/*
 * Drives the app's Appodeal ads, from consent and SDK start to the banner, the MREC or native card
 * and coin-earning rewarded ads. runAdFlow is the entry point: it runs consent, then starts the
 * SDK within 30 s, then fills the cards and launches a background loop, or a retry loop when the
 * start failed. Each load waits on a CompletableDeferred that the ad callbacks complete, always
 * under a timeout, and the outcome lands in @Volatile flags and LiveData that the UI reads.
 * Rewarded loads make two tries while LoadingTimer counts the cooldown, and a persisted list of
 * show times caps them per day. The ad-free and low-memory paths tear the views down.
 */
package com.torbera.commons

import android.animation.ValueAnimator
import android.os.CountDownTimer
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.appodeal.ads.Appodeal
import com.appodeal.ads.BannerView
import com.appodeal.ads.MrecView
import com.appodeal.ads.NativeAd
import com.appodeal.ads.nativead.NativeAdViewContentStream
import com.google.android.ump.UserMessagingPlatform
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/** The finished rewarded ads' times, as SaveShowTimesTask stores them. */
internal class ShowTimesTypeToken : TypeToken<List<Long>>()

/** Counts a rewarded ad's load down into the cooldown that the coins sheet shows. */
internal class LoadingTimer(millis: Long) : CountDownTimer(millis, 1000L) {
    override fun onTick(millisUntilFinished: Long) {
        // Rounds up to whole seconds, so 22,500 ms left shows as (22500 + 999) / 1000 = 23 and a
        // last partial second shows 1, not 0.
        AdsManager.cooldown.value = ((millisUntilFinished + 999) / 1000).toInt()
    }

    override fun onFinish() {
        AdsManager.cooldown.value = 0
    }
}

/**
 * The ads of the app (Appodeal): consent and SDK start, the banner in banner_card_view, the MREC
 * or native ad in mrec_card_view, and rewarded ads that earn coins within a daily cap. Nothing is
 * shown to ad-free users.
 */
object AdsManager {
    /**
     * The same bit mask goes to Appodeal.initialize and to Appodeal.destroy in handleProVersion,
     * so the SDK starts and stops the same four ad types.
     */
    private const val AD_TYPES = Appodeal.BANNER_VIEW or Appodeal.MREC or Appodeal.NATIVE or Appodeal.REWARDED_VIDEO
    /** Rewarded ads a user may watch in 24 hours. */
    const val MAX_DAILY_ADS = 10
    /** One of the two tries of a rewarded load; both together last as long as the LoadingTimer. */
    private const val LOAD_TRY_MS = 23_000L
    /**
     * Preferences key holding the JSON list of show times that loadShowTimes reads back.
     */
    private const val SHOW_TIMES_KEY = "showTimes"

    private var lastAdException: Throwable? = null
    /**
     * SupervisorJob keeps one failed child from cancelling the other ad loops; the handler stores
     * the error for reportAdException before it starts AdExceptionHandlerTask.
     */
    val scope: CoroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob() + CoroutineExceptionHandler { _, e ->
        lastAdException = e
        AdsManager.scope.launch { AdExceptionHandlerTask.run() }
    })

    val bannerViewId: Int? = R.id.appodealBannerView
    val mrecViewId: Int? = R.id.appodealMRecView
    val nativeViewId: Int? = R.id.appodealNativeView
    var bannerView: BannerView? = null
    var mrecView: MrecView? = null
    /**
     * Looked up again on every read, so it follows the current activity and is null when there is
     * none or the view is absent.
     */
    val bannerCard: View? get() = MyMainActivity.currentActivity()?.findViewById(R.id.banner_card_view)
    private val mrecCard: View? get() = MyMainActivity.currentActivity()?.findViewById(R.id.mrec_card_view)

    /**
     * Pending load results per ad type, completed outside these methods; loadMRecAndNative and
     * awaitCoinsAds replace them and wait under timeouts, and a null one simply yields no result.
     */
    var bannerDeferred: CompletableDeferred<Boolean>? = null
    var mrecDeferred: CompletableDeferred<Boolean>? = null
    var nativeDeferred: CompletableDeferred<Boolean>? = null
    var rewardedDeferred: CompletableDeferred<Boolean>? = null
    @Volatile var bannerReady = false
    @Volatile var bannerLoaded = false
    @Volatile var mrecLoaded = false
    @Volatile private var nativeLoaded = false

    val coinsAdsReady = MutableLiveData(false)
    val coinsAdsAvailable = MutableLiveData(true)
    val loadingState = MutableLiveData(false)
    val rewardedAdShowing = MutableLiveData(false)
    /** -1 once a rewarded load ran out of time: no more ads in this session. */
    val adStatus = MutableLiveData(0)
    /** Seconds until the next rewarded ad may load (3 s after the last one). */
    val timerSeconds = MutableLiveData(0)
    internal val cooldown = MutableLiveData(0)
    private val adLoading = MutableLiveData(false)
    private val rewardLoading = MutableLiveData(false)
    var timerJob: Job? = null
    var loadingTimer: CountDownTimer? = null

    var rewardCount = 0
    /**
     * Guards showTimes, which getLoadErrorCode counts inside synchronized(lock).
     */
    val lock = Any()
    /**
     * Filled once when the object is first used, with entries older than a day already dropped.
     */
    var showTimes: MutableList<Long> = loadShowTimes()

    /** Null until the SDK start ends, then whether it worked. */
    @Volatile private var initialized: Boolean? = null
    /**
     * Completed after the first SDK start attempt, whether it worked or not, so
     * waitForInitialization never hangs on a failed start.
     */
    private val initDone = CompletableDeferred<Unit>()
    /**
     * Set only by handleProVersion and never cleared, so isDisabled stays true for the rest of the
     * process.
     */
    @Volatile private var disabled = false
    /**
     * While true, checkAdsReady reports false and stops refilling the cards; restoreAfterTrim
     * clears it.
     */
    @Volatile private var trimmed = false
    /**
     * Taken with tryLock in runAdFlow, so a second call made while a flow runs returns at once
     * instead of queuing.
     */
    private val flowMutex = Mutex()
    private var flowJob: Job? = null
    private var retryJob: Job? = null

    fun isAdFree(): Boolean = CoinsManager.isAdFree()
    fun isDisabled(): Boolean = disabled || isAdFree()
    /**
     * True only after a successful start; a start that is null (pending) or false keeps every ad
     * path off.
     */
    fun isEnabled(): Boolean = initialized == true && !isDisabled()
    fun isAvailable(): Boolean? = initialized
    fun canShowLoadButton(): Boolean? = isAvailable()
    fun isAdLoaded(): Boolean = isEnabled()
    fun getAdLoadingLiveData(): MutableLiveData<Boolean> = adLoading
    fun getRewardLoadingLiveData(): LiveData<Boolean> = rewardLoading
    fun getTimerLiveData(): MutableLiveData<Int> = timerSeconds
    fun getCooldownLiveData(): LiveData<Int> = cooldown

    /**
     * Strictly more than 24 hours old; a show exactly 24 hours ago still counts toward the cap.
     */
    fun isShowTimeExpired(time: Long): Boolean = System.currentTimeMillis() - time > TimeUnit.DAYS.toMillis(1)

    /** 0 when a rewarded ad may load; else -1 not started, -4 enough coins, -2 daily cap, -3 none left. */
    fun getLoadErrorCode(): Int {
        // Runs CoinsAdsStatusUpdate with the current enabled state before the checks read
        // coinsAdsAvailable.
        CoinsAdsStatusUpdate(isEnabled())()
        // The first matching case wins: a user who is not started and also at the cap gets -1, not
        // -2.
        return when {
            !isEnabled() -> -1
            coinsAdsAvailable.value == false -> -4
            // Counts only shows in the last 24 hours, so with 10 recent ones the result is -2
            // until the oldest expires.
            synchronized(lock) { showTimes.count { !isShowTimeExpired(it) } } >= MAX_DAILY_ADS -> -2
            // adStatus only holds -1 after a rewarded load ran out of time, which blocks loads for
            // the session.
            adStatus.value == -1 -> -3
            else -> 0
        }
    }

    private fun loadShowTimes(): MutableList<Long> = runCatching {
        // A missing key gives a null string, for which Gson returns null; bad JSON throws and
        // runCatching catches it, so both cases give an empty list.
        Gson().fromJson<List<Long>>(Utils.prefs.getString(SHOW_TIMES_KEY, null), ShowTimesTypeToken().type)
            ?.filterNot(::isShowTimeExpired)?.toMutableList()
    }.getOrNull() ?: mutableListOf()

    fun launchSaveShowTimes() {
        scope.launch(Dispatchers.IO) { SaveShowTimesTask.run() }
    }

    /**
     * Suspends until the first SDK start attempt ends; it returns nothing about whether the start
     * worked.
     */
    suspend fun waitForInitialization() = initDone.await()

    fun reportAdException() {
        lastAdException?.let { FirebaseCrashlytics.getInstance().recordException(it) }
    }

    /** The ad flow at start: consent, SDK start, then the banner and the MREC or native ad. */
    suspend fun runAdFlow(): Unit = withContext(Dispatchers.Main) {
        // The finally block unlocks on every return below, including the early ones.
        if (!flowMutex.tryLock()) return@withContext
        try {
            if (isDisabled()) {
                handleProVersion()
                return@withContext
            }
            val activity = MyMainActivity.currentActivity() ?: return@withContext
            // A start that worked is not repeated; a failed one retries consent and the SDK each
            // time the flow runs.
            if (initialized != true && !initialize(activity)) {
                // Only one retry loop runs at a time; it calls checkAdsReadyRetry, which re-enters
                // this flow.
                if (retryJob?.isActive != true) retryJob = scope.launch { startRetryLoopCoroutine(this) }
                AdBlockerDialogTask.run()
                return@withContext
            }
            showAds(activity)
            // The fill loop polls checkAdsReady, so a card that stayed empty here can still get
            // its ad later.
            if (flowJob?.isActive != true) flowJob = scope.launch { startAdFlowLoopCoroutine(this) }
        } finally {
            flowMutex.unlock()
        }
    }

    /**
     * Returns whether the SDK started within 30 s, and records that in initialized.
     */
    private suspend fun initialize(activity: MyMainActivity): Boolean {
        requestConsent(activity)
        // Callbacks are set before Appodeal.initialize, so load events from the first caching
        // reach the listeners.
        Appodeal.setBannerCallbacks(BannerAdListener())
        Appodeal.setMrecCallbacks(MrecAdListener())
        Appodeal.setNativeCallbacks(NativeAdListener())
        Appodeal.setRewardedVideoCallbacks(RewardedVideoAdListener())
        val result = CompletableDeferred<Boolean>()
        Appodeal.initialize(activity, activity.getString(R.string.appodealKey), AD_TYPES) { errors ->
            result.complete(errors.isNullOrEmpty())
        }
        // A start that does not report within 30 s counts as failed.
        val ok = withTimeoutOrNull(30_000L) { awaitInitResultCoroutine(result) } ?: false
        initialized = ok
        // Later calls to complete are ignored by CompletableDeferred, so only the first attempt
        // releases the waiters.
        initDone.complete(Unit)
        AdBlockDetector.startAdblockerListener()
        return ok
    }

    /** Appodeal's consent (tagged by age), then the UMP consent for the AdMob side. */
    private suspend fun requestConsent(activity: MyMainActivity) {
        val info = CompletableDeferred<Boolean>()
        ConsentInfoRequest(activity, activity.getString(R.string.appodealKey), info)()
        // The Appodeal form appears only when the consent info request resolves true.
        if (awaitInitResultCoroutine(info)) {
            var form = CompletableDeferred<Boolean>()
            showAppodealConsentFormCoroutine(activity, form)
            // A refused form is shown a second time after the explanation, and that second answer
            // is not checked.
            if (!form.await()) {
                // Without consent, the user is told why before the form comes once more.
                val explained = CompletableDeferred<Unit>()
                showExplanationDialog(explained)
                explained.await()
                form = CompletableDeferred()
                showAppodealConsentFormCoroutine(activity, form)
                form.await()
            }
        }
        // The UMP step runs whatever the Appodeal consent result was.
        val ump = CompletableDeferred<Boolean>()
        requestConsentInfo(UserMessagingPlatform.getConsentInformation(activity), activity, ump)
        if (ump.await()) {
            val form = CompletableDeferred<Boolean>()
            showAdMobConsentFormCoroutine(activity, form)
            form.await()
        }
    }

    /** Shows the banner, then the MREC, or the native ad when no MREC loads; hides a card left empty. */
    private suspend fun showAds(activity: MyMainActivity) {
        // A new activity has new ad views: what the old ones showed counts for nothing.
        if (bannerView != null && bannerView?.context !== activity) {
            // Without this reset, the flags would claim ads are loaded in views that the new
            // activity does not have.
            bannerView = null
            mrecView = null
            bannerLoaded = false
            mrecLoaded = false
            nativeLoaded = false
        }
        if (!bannerLoaded) {
            findBannerViewCoroutine(activity)
            bannerLoaded = bannerRevealCoroutine(activity)
        }
        // One filled slot is enough: the MREC and the native ad share a card, and only one is
        // shown.
        if (mrecLoaded || nativeLoaded) return
        if (mrecView == null) {
            mrecView = activity.findViewById(mrecViewId!!)
            // The MREC view id is handed to Appodeal only when the view exists in this layout.
            if (mrecView != null) Appodeal.setMrecViewId(mrecViewId)
        }
        // The MREC is cached here and the native ad inside loadMRecAndNative, so both loads run at
        // once.
        Appodeal.cache(activity, Appodeal.MREC)
        val (mrec, native) = loadMRecAndNative()
        // showMRec is skipped when the MREC did not load in its 10 s, and mrecLoaded then stays
        // false.
        mrecLoaded = mrec && showMRec()
        val nativeView = activity.findViewById<NativeAdViewContentStream>(nativeViewId!!)
        // The native ad is a fallback: it is shown only when the MREC did not show and a native ad
        // loaded.
        if (!mrecLoaded && native && nativeView != null) {
            nativeLoaded = showNative(Appodeal.getNativeAds(1).firstOrNull(), nativeView)
        }
        // With neither ad shown, the shared card is hidden so no empty space remains.
        if (!mrecLoaded && !nativeLoaded) mrecCard?.visibility = View.GONE
    }

    /** Polled by the ad flow loop: shows what is missing; true when every card has its ad. */
    suspend fun checkAdsReady(): Boolean = withContext(Dispatchers.Main) {
        // Trimmed memory or a disabled state reports not ready without touching the views.
        if (!isEnabled() || trimmed) return@withContext false
        val activity = MyMainActivity.currentActivity() ?: return@withContext false
        // Only the missing parts are loaded; showAds skips a banner or slot that is already
        // filled.
        if (!bannerLoaded || !(mrecLoaded || nativeLoaded)) showAds(activity)
        bannerLoaded && (mrecLoaded || nativeLoaded)
    }

    /** Polled after a failed SDK start: starts the ad flow again until it works. */
    suspend fun checkAdsReadyRetry(): Boolean {
        // Also gives up once ads are disabled, so the retry loop stops starting flows for ad-free
        // users.
        if (initialized != true && !isDisabled()) runAdFlow()
        return initialized == true
    }

    /** Makes the card of an MREC (true) or native ad (false) visible, revealing it once. */
    suspend fun waitForAd(mrec: Boolean) {
        val activity = MyMainActivity.currentActivity() ?: return
        // The inner ad view is made visible every time, even when the card is already shown.
        activity.findViewById<View>((if (mrec) mrecViewId else nativeViewId)!!)?.visibility = View.VISIBLE
        val card = mrecCard ?: return
        // An already visible card is not animated again and costs no delay.
        if (card.visibility == View.VISIBLE) return
        card.visibility = View.VISIBLE
        revealCard(card, 250, 500L)
        // Waits the length of the animation so the ad is shown after the card has fully opened.
        delay(500L)
    }

    /** Grows [card] from nothing to [heightDp] in [durationMs], then lets it wrap its ad. */
    fun revealCard(card: View, heightDp: Int, durationMs: Long) {
        // Converts dp to pixels; 250 dp at a density of 2.0 gives 500 px.
        val target = (heightDp * card.resources.displayMetrics.density).toInt()
        ValueAnimator.ofInt(0, target).apply {
            duration = durationMs
            addUpdateListener {
                card.layoutParams = card.layoutParams?.apply {
                    // The last frame switches to WRAP_CONTENT so the card takes the ad's real
                    // height, not the fixed target.
                    height = if (it.animatedFraction >= 1f) ViewGroup.LayoutParams.WRAP_CONTENT else it.animatedValue as Int
                }
            }
        }.start()
    }

    /**
     * Clears the flag and hides the view of a failed ad; the banner is not handled here, and the
     * REWARDED_VIDEO case sets adLoading with value, so it must run on the main thread.
     */
    fun setAdFailed(adType: Int) {
        when (adType) {
            Appodeal.MREC -> {
                mrecLoaded = false
                mrecView?.visibility = View.GONE
            }
            Appodeal.NATIVE -> {
                nativeLoaded = false
                MyMainActivity.currentActivity()?.findViewById<View>(nativeViewId!!)?.visibility = View.GONE
            }
            Appodeal.REWARDED_VIDEO -> adLoading.value = false
        }
    }

    fun markExpired(adType: Int) {
        when (adType) {
            Appodeal.BANNER_VIEW -> bannerLoaded = false
            Appodeal.MREC -> mrecLoaded = false
            Appodeal.NATIVE -> nativeLoaded = false
            // postValue, unlike the value setter in setAdFailed, lets an expiry be reported from a
            // thread other than the main one.
            Appodeal.REWARDED_VIDEO -> adLoading.postValue(false)
        }
    }

    /** Ad-free: the ads stop and their cards go away. */
    fun handleProVersion() {
        // Set before the loops are cancelled, so any run still in progress sees isDisabled as
        // true.
        disabled = true
        flowJob?.cancel()
        retryJob?.cancel()
        stopAds()
        nativeLoaded = false
        bannerCard?.visibility = View.GONE
        mrecCard?.visibility = View.GONE
        Appodeal.destroy(AD_TYPES)
    }

    /** Low memory: the banner and MREC/native ads are dropped until [restoreAfterTrim]. */
    fun trimMemory() {
        trimmed = true
        hideAdViews()
        nativeLoaded = false
        bannerCard?.visibility = View.GONE
        mrecCard?.visibility = View.GONE
        // The rewarded type is left alive, so coin ads still work while the cards are dropped.
        Appodeal.destroy(Appodeal.BANNER_VIEW or Appodeal.MREC or Appodeal.NATIVE)
    }

    suspend fun restoreAfterTrim() = withContext(Dispatchers.Main) {
        trimmed = false
        val activity = MyMainActivity.currentActivity()
        // bannerLoaded is not reset by trimMemory, so showAds reloads only what its flags mark as
        // missing.
        if (isEnabled() && activity != null) showAds(activity)
    }

    /** Loads a rewarded ad for coins, counting its load down in the cooldown meanwhile. */
    suspend fun loadRewardedAd() {
        withContext(Dispatchers.Main) { rewardLoading.value = true }
        // The timer runs next to the load and is cancelled in the finally block whatever the load
        // did.
        val timer = scope.launch { startLoadingTimerCoroutine() }
        try {
            withContext(Dispatchers.Main) { loadCoinsAdsCoroutine() }
        } finally {
            withContext(Dispatchers.Main) {
                timer.cancel()
                // Whether an ad is ready after both tries decides between keeping the countdown
                // and ending the session's ads.
                val loaded = Appodeal.isLoaded(Appodeal.REWARDED_VIDEO)
                if (loaded) {
                    loadingTimer?.cancel()
                    loadingTimer = null
                } else {
                    // Nothing came in the whole load time: no more ads in this session.
                    stopLoadingTimer()
                }
                // The cooldown goes back to 0 on every path, success or not.
                cooldown.value = 0
                adLoading.value = loaded
                rewardLoading.value = false
            }
        }
    }

    /** Waits out the 3-second pause after the last rewarded ad. */
    suspend fun awaitLoadingDelay() {
        // A new pause starts only when none is running; otherwise this call joins the running one,
        // and a null timerJob returns at once.
        if (timerJob?.isActive != true) ResetTimerJob()()
        timerJob?.join()
    }

    fun cacheCoinsAds() {
        // A fresh, uncompleted wait for the next rewarded load.
        rewardedDeferred = CompletableDeferred()
    }

    fun requestCoinsAds() {
        val activity = MyMainActivity.currentActivity()
        if (activity == null) {
            rewardedDeferred?.complete(false)
        } else if (Appodeal.isLoaded(Appodeal.REWARDED_VIDEO)) {
            rewardedDeferred?.complete(true)
        } else {
            // isCompleted != false is true both for a null and for a finished deferred, so each
            // new request gets a pending one.
            if (rewardedDeferred?.isCompleted != false) rewardedDeferred = CompletableDeferred()
            Appodeal.cache(activity, Appodeal.REWARDED_VIDEO)
        }
    }

    suspend fun awaitCoinsAds() {
        // At most 23 s per try; the result is discarded, and callers read Appodeal.isLoaded
        // instead.
        withTimeoutOrNull(LOAD_TRY_MS) { rewardedDeferred?.await() }
    }

    /** After a rewarded ad closes: it is used up, and the next one waits out the pause. */
    fun onRewardClosed() {
        adLoading.value = false
        rewardLoading.value = false
        scope.launch { ResetTimerJob()() }
    }

    /**
     * Returns two booleans, MREC then native, each false when its ad did not load within 10 s.
     */
    suspend fun loadMRecAndNative() = coroutineScope {
        val mrecDeferred = async {
            this@AdsManager.mrecDeferred = CompletableDeferred()
            // A timeout gives null and so false, as does a deferred that was replaced by null.
            withTimeoutOrNull(10_000.toDuration(DurationUnit.MILLISECONDS)) {
                this@AdsManager.mrecDeferred?.await() ?: false
            } ?: false
        }
        val nativeDeferred = async {
            this@AdsManager.nativeDeferred = CompletableDeferred()
            val activity = MyMainActivity.currentActivity()
            if (nativeViewId == null || activity == null) return@async false

            Appodeal.cache(activity, Appodeal.NATIVE)
            withTimeoutOrNull(10_000.toDuration(DurationUnit.MILLISECONDS)) {
                this@AdsManager.nativeDeferred?.await() ?: false
            } ?: false
        }
        this@AdsManager.mrecDeferred = null
        this@AdsManager.nativeDeferred = null
        // Both loads run in parallel, so the whole call takes at most about 10 s.
        awaitAll(mrecDeferred, nativeDeferred)
    }

    suspend fun showMRec() = withContext(Dispatchers.Main) {
        try {
            // The card is opened before Appodeal.show, so the MREC lands in a visible view.
            waitForAd(true)

            val result = Appodeal.show(
                MyMainActivity.currentActivity()!!, Appodeal.MREC
            )

            // A shown MREC hides the native view and clears its flag, so only one ad holds the
            // card.
            if (result) {
                MyMainActivity.currentActivity()
                    ?.findViewById<NativeAdViewContentStream>(nativeViewId!!)?.apply {
                        visibility = View.GONE
                    }
                setAdFailed(Appodeal.NATIVE)
            } else if (mrecView?.visibility != View.VISIBLE)
                setAdFailed(Appodeal.MREC)

            result
        } catch (_: Throwable) {
            false
        }
    }

    suspend fun loadCoinsAds() {
        withContext(Dispatchers.Main) {
            coinsAdsReady.value = false
        }
        withContext(Dispatchers.Main) {
            cacheCoinsAds()
        }
        // First try: up to 23 s; an ad already loaded completes the wait at once.
        withContext(Dispatchers.Main) {
            coinsAdsReady.value = false
            requestCoinsAds()
            awaitCoinsAds()
        }
        // Second try: skipped in effect when the first loaded, since requestCoinsAds then
        // completes immediately; two tries give 46 s in all.
        withContext(Dispatchers.Main) {
            coinsAdsReady.value = false
            requestCoinsAds()
            awaitCoinsAds()
            // Readiness comes from the SDK's own loaded state, not from the deferred's result.
            coinsAdsReady.value = Appodeal.isLoaded(Appodeal.REWARDED_VIDEO)
        }
    }

    suspend fun showNative(ad: NativeAd?, nativeAdView: NativeAdViewContentStream) = withContext(Dispatchers.Main) {
        try {
            // No native ad in the cache means no show and no change to the views.
            if (ad == null) return@withContext false
            waitForAd(false)
            val isShow = nativeAdView.registerView(ad)

            // Mirrors showMRec: a registered native ad hides the MREC and clears its flag.
            if (isShow) {
                mrecView?.apply {
                    visibility = View.GONE
                }
                setAdFailed(Appodeal.MREC)
            } else if (nativeAdView.visibility != View.VISIBLE)
                setAdFailed(Appodeal.NATIVE)

            isShow
        } catch (_: Throwable) {
            false
        }
    }

    suspend fun showRewardedAd(activity: MyMainActivity) = withContext(Dispatchers.Main) {
        try {
            var result = false
            // The ad is shown only when it is both loaded and allowed by Appodeal.canShow;
            // otherwise the result stays false.
            if (Appodeal.isLoaded(Appodeal.REWARDED_VIDEO) && Appodeal.canShow(Appodeal.REWARDED_VIDEO)) {

                result = Appodeal.show(activity, Appodeal.REWARDED_VIDEO)
                if (!result) setAdFailed(Appodeal.REWARDED_VIDEO)
            }

            result
        } catch (e: Throwable) {
            FirebaseCrashlytics.getInstance().recordException(e)
            false
        } finally {
            // Cleared on every outcome, including a failed or skipped show.
            rewardedAdShowing.value = false
        }
    }

    private suspend fun showExplanationDialog(deferred: CompletableDeferred<Unit>) = withContext(Dispatchers.Main) {
        // Only the positive button completes the deferred that requestConsent waits on before the
        // second form.
        Utils.apply {
            showDialog(title = getStringResource(R.string.consent),
                message = getStringResource(R.string.we_need_your_consent_to_load_ads),
                positiveText = getStringResource(android.R.string.ok),
                onPositive = {
                    deferred.complete(Unit)
                })
        }
    }
}
