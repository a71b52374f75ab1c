/*
 * Drives MainActivity under Robolectric through the coin, ad, purchase and age-check flows, then
 * checks what the screen shows and what CoinsManager, AdsManager and AgeSafetyManager hold
 * afterwards. Before each test, start() sets the age-signals answer, resets AgeSafetyManager,
 * builds the activity and runs the main looper. After each test, stop() clears the state that the
 * singleton objects keep between tests. Work launched on AdsManager.scope or posted from other
 * threads only moves forward while idle() steps the looper, so every click or launch is followed
 * by an idle long enough for that flow. Dialogs are read back through ShadowAlertDialog, and their
 * views are searched with findEditText, texts and message.
 */
package com.torbera.commons

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.billing.BillingManager
import app.config.AccessStatus
import app.config.AgeSafetyManager
import app.idleUntil
import com.android.billingclient.api.PlayStoreStandIn
import com.google.android.play.agesignals.AgeSignalsManagerFactory
import com.google.android.play.agesignals.AgeSignalsResult
import com.torbera.usbfilemanager.MainActivity
import com.torbera.usbfilemanager.accessDecisionCoroutine
import com.torbera.usbfilemanager.initCoinsCoroutine
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        // The answer is set before the reset and the activity build, so the access decision made
        // at startup reads it. Tests that need another age set their own answer and reset again.
        AgeSignalsManagerFactory.answer = AgeSignalsResult(null, null)
        AgeSafetyManager.reset()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Gives the startup coroutines 40 looper steps of 100 ms each before any test touches the
        // screen.
        idle(4000)
    }

    @After
    fun stop() {
        // The objects outlive a test in this sandbox: the ad-free grant and the store's purchases go.
        PlayStoreStandIn.owned.clear()
        PlayStoreStandIn.approveNext = false
        // Both flags are reached by reflection, with isAccessible set, and forced to false. A
        // bought ultimate in one test would otherwise leave the next test ad-free.
        for ((owner, field) in listOf(CoinsManager to "adFree", AdsManager to "disabled")) {
            owner.javaClass.getDeclaredField(field).apply { isAccessible = true }.setBoolean(owner, false)
        }
    }

    /**
     * Advances fake time 100 ms per step and sleeps 5 ms of real time between steps, so results
     * posted from other threads get queued. idle(1500) makes 15 steps; a value under 100 makes
     * none.
     */
    private fun idle(millis: Long = 1500) {
        repeat((millis / 100).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    /** The coins sheet, opened by its chip. */
    private fun sheet(): View {
        view<View>(R.id.coins_layout).performClick()
        idle()
        // The sheet fragment is looked up by CoinsButtomSheet.TAG only after idling, and the !!
        // fails the test if the chip click added no sheet.
        return activity.supportFragmentManager.findFragmentByTag(CoinsButtomSheet.TAG)!!.requireView()
    }

    /**
     * The cast fails when no alert dialog has been shown yet, because getLatestAlertDialog then
     * returns null.
     */
    private fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    @Test
    fun bannerShowsThenHidesOnceUltimateIsBought() {
        // Before any purchase the chip, the banner card, at least one child in the banner view and
        // the MREC card are all on screen.
        assertEquals(View.VISIBLE, view<View>(R.id.coins_layout).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.banner_card_view).visibility)
        assertTrue(view<ViewGroup>(R.id.appodealBannerView).childCount > 0)
        assertEquals(View.VISIBLE, view<View>(R.id.mrec_card_view).visibility)

        // Approving the next purchase lets the buy click complete; without it the click ends with
        // no purchase, as in cancelledPurchaseLeavesTheUserUnpaidAndTheSheetAsItWas.
        PlayStoreStandIn.approveNextPurchase()
        sheet().findViewById<View>(R.id.btn_buy_pro).performClick()
        idle()
        assertTrue(CoinsManager.isAdFree())
        assertEquals(View.GONE, view<View>(R.id.banner_card_view).visibility)
        assertEquals(View.GONE, view<View>(R.id.mrec_card_view).visibility)
        // The next start knows it from the store: no chip and no ad cards.
        activity.initCoinsCoroutine(true)
        assertEquals(View.GONE, view<View>(R.id.coins_layout).visibility)
    }

    @Test
    fun rewardedAdCreditsACoinAndTheDailyCapRefusesTheNext() {
        val now = System.currentTimeMillis()
        synchronized(AdsManager.lock) {
            // Under AdsManager.lock, the show history gets MAX_DAILY_ADS - 1 timestamps from one
            // minute ago, which leaves room for exactly one more ad today. With a cap of 5, four
            // entries are stored, the fifth show succeeds and the next load is refused.
            AdsManager.showTimes = MutableList(AdsManager.MAX_DAILY_ADS - 1) { now - 60_000L }
        }
        // Coins that are not loaded yet count as 0.
        val coins = CoinsManager.coins.value ?: 0
        assertEquals(0, AdsManager.getLoadErrorCode())
        // Loading and showing run in order inside one coroutine, and the assertion on the show
        // runs inside that coroutine too. isCompleted is checked after 50 looper steps.
        val job = AdsManager.scope.launch {
            AdsManager.loadRewardedAd()
            assertTrue(AdsManager.showRewardedAd(activity))
        }
        idle(5000)
        assertTrue(job.isCompleted)
        assertEquals(coins + 1, CoinsManager.coins.value)
        // After the show the load error code must read -2, where it read 0 before the load.
        assertEquals(-2, AdsManager.getLoadErrorCode())

        // With the daily cap now reached, the load-ad button shows the max-daily-ads toast instead
        // of loading.
        sheet().findViewById<View>(R.id.btn_load_ad).performClick()
        idle()
        assertEquals(activity.getString(R.string.max_daily_ads_reached_try_again_tomorrow), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cancelledPurchaseLeavesTheUserUnpaidAndTheSheetAsItWas() {
        // Without approveNextPurchase the buy click completes no purchase. The coins, the pending
        // count under PENDING_KEY and the ad-free flag must all stay as they were.
        val coins = CoinsManager.coins.value
        sheet().findViewById<View>(R.id.btn_buy_5_coins).performClick()
        idle()
        assertEquals(coins, CoinsManager.coins.value)
        assertEquals(0, Utils.prefs.getInt(CoinsManager.PENDING_KEY, 0))
        assertFalse(CoinsManager.isAdFree())
        // Reopening the sheet through its chip must show the same three cards as before.
        val again = sheet()
        for (id in listOf(R.id.card_5_coins, R.id.card_pro, R.id.tv_contact_support)) {
            assertEquals(View.VISIBLE, again.findViewById<View>(id).visibility)
        }
    }

    @Test
    fun teenPassesTheParentalGateOnlyWithTheRightAnswer() {
        // The new answer, a reset and a directly launched accessDecisionCoroutine make
        // AgeSafetyManager decide again. After 300 ms its state must be PARENTAL_CONSENT_REQUIRED.
        AgeSignalsManagerFactory.answer = AgeSignalsResult(1, 15)
        AgeSafetyManager.reset()
        AdsManager.scope.launch { accessDecisionCoroutine() }
        idle(300)
        assertEquals(AccessStatus.PARENTAL_CONSENT_REQUIRED, AgeSafetyManager.accessState)
        val coins = CoinsManager.coins.value ?: 0
        PlayStoreStandIn.approveNextPurchase()

        // In that state the buy click opens the parental gate before any purchase starts.
        sheet().findViewById<View>(R.id.btn_buy_5_coins).performClick()
        idle()
        val gate = latestDialog()
        // "1" is entered as a wrong answer to the gate's question.
        findEditText(gate.window!!.decorView)!!.setText("1")
        gate.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val incorrect = latestDialog()
        assertEquals(activity.getString(R.string.parental_gate_failed), message(incorrect))
        incorrect.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(coins, CoinsManager.coins.value)
        // approveNext is still true, which shows the failed gate never reached the store. The
        // approval carries over to the second attempt.
        assertTrue(PlayStoreStandIn.approveNext)

        sheet().findViewById<View>(R.id.btn_buy_5_coins).performClick()
        idle()
        val second = latestDialog()
        // The question is the one text of the dialog that holds the two numbers.
        val (a, b) = texts(second.window!!.decorView).firstNotNullOf { text ->
            Regex("\\d+").findAll(text).map { it.value.toInt() }.toList().takeIf { it.size == 2 }
        }
        // The answer is the product of the two numbers; a question holding 7 and 8 is answered
        // with 56.
        findEditText(second.window!!.decorView)!!.setText((a * b).toString())
        second.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Gives the approved purchase 30 steps to credit the five coins.
        idle(3000)
        assertEquals(coins + 5, CoinsManager.coins.value)
    }

    @Test
    fun supervisedAccountsGetTheRuleOfTheirAgeRange() {
        // The service gives a supervised account of 18 or more a lower age bound only.
        for ((answer, access) in listOf(AgeSignalsResult(1, 12, 0) to AccessStatus.DISABLED, AgeSignalsResult(1, null, 18) to AccessStatus.ENABLED)) {
            // Each case resets the manager and reruns the decision, so the first case cannot
            // decide the second. hasStatus confirms a decision exists before its value is
            // compared.
            AgeSignalsManagerFactory.answer = answer
            AgeSafetyManager.reset()
            AdsManager.scope.launch { accessDecisionCoroutine() }
            idle(300)
            assertTrue(AgeSafetyManager.hasStatus())
            assertEquals(access, AgeSafetyManager.accessState)
        }
    }

    @Test
    fun unreachableProbeHostShowsTheAdBlockerWarning() {
        // The build points the probe at this machine (localhost), where no ad host answers.
        AdsManager.scope.launch { AdBlockDetector.closeAdBlockDialog() }
        // Any ad-blocker dialog is closed before the listener starts, so the dialog matched below
        // is one the listener showed.
        AdBlockDetector.startAdblockerListener()
        var shown: AlertDialog? = null
        // Polls at most 80 times, about 100 ms of looper time and 105 ms of real time per round.
        // It stops once a showing dialog carries the adblocker message.
        repeat(80) {
            if (shown == null) {
                idle(100)
                Thread.sleep(100)
                shown = (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)
                    ?.takeIf { it.isShowing && message(it) == activity.getString(R.string.dialog_adblocker_message) }
            }
        }
        assertTrue(AdBlockDetector.isBlockingDetected)
        assertEquals(activity.getString(R.string.warning), shadowOf(shown!!).title)
    }

    @Test
    fun loadAdTapWithNoAdBlockerLoadsTheRewardedAd() {
        // With no network the probe finds no ad blocker.
        shadowOf(MyApplication.getApplication().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // An empty show history keeps the daily cap from refusing the tap.
        synchronized(AdsManager.lock) { AdsManager.showTimes = mutableListOf() }
        // Waits until the detector reports no blocking before tapping, because the tap's outcome
        // depends on that flag.
        idleUntil("no ad blocker") { !AdBlockDetector.isBlockingDetected }
        sheet().findViewById<View>(R.id.btn_load_ad).performClick()
        // Waits for the loading live data to turn true, then expects coinsAdsReady to be true as
        // well.
        idleUntil("the rewarded ad") { AdsManager.getAdLoadingLiveData().value == true }
        assertEquals(true, AdsManager.coinsAdsReady.value)
    }

    @Test
    fun rateButtonAndAnAcceptedReviewPromptOpenTheStoreListing() {
        // The star button starts an ACTION_VIEW intent on the market details URI built from the
        // package name.
        view<View>(R.id.ib_star).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("market://details?id=${activity.packageName}", intent.dataString)

        // The prompt asked with the application as its context.
        AdsManager.scope.launch { WriteReviewHelper.checkForReview(activity.application) }
        idle()
        // The positive button of the review prompt opens the same listing. The intent is read from
        // the application's shadow because the prompt's context was the application.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("market://details?id=${activity.packageName}", shadowOf(activity.application).nextStartedActivity.dataString)
    }

    /**
     * Depth-first in child order; returns the first EditText found, or null when the tree holds
     * none.
     */
    private fun findEditText(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEditText(view.getChildAt(it)) }
        else -> null
    }

    /**
     * Collects the text of every TextView depth-first, including buttons and edit fields, since
     * both are TextViews.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Reads the dialog's standard message view; this fails if the dialog has no such view.
     */
    private fun message(dialog: AlertDialog) = dialog.findViewById<TextView>(android.R.id.message).text.toString()
}
