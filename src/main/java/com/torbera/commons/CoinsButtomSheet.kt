/*
 * Runs a bottom sheet where the user earns coins by watching a rewarded ad, or buys a coin pack or
 * the pro product. LiveData from AdsManager and BillingManager feeds the observers, and they
 * redraw two things: the ad buttons, through updateButtons, and the purchase cards, through
 * updateCardVisibility. A loop polls AdBlockDetector once a second, toggling the error text and
 * redrawing the buttons. Purchases first pass through the age-safety access check; ad loading
 * branches on AdsManager's load error code. Opening an ad and tapping buy both dismiss the sheet,
 * and the remaining work runs in coroutines that outlive it.
 */
package com.torbera.commons

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.crashlytics.FirebaseCrashlytics
import app.billing.BillingManager
import app.billing.showContactUsDialogCoroutine
import app.config.AccessStatus
import app.config.AgeSafetyManager
import config.ConfigLoader
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CoinsButtomSheet : BottomSheetDialogFragment() {

    // UI
    private lateinit var btnLoadAd: Button
    private lateinit var btnOpenAd: Button
    private lateinit var btnBuy5Coins: Button
    private lateinit var btnBuyPro: Button
    private lateinit var circularProgressBar: ProgressBar
    private lateinit var tvLoadingTimer: TextView
    private lateinit var tvAdblockerError: TextView
    private lateinit var card5Coins: CardView
    private lateinit var cardPro: CardView
    private lateinit var tv5CoinsPrice: TextView
    private lateinit var tvUltimateCoinsPrice: TextView
    private lateinit var tvContactSupport: TextView

    // State
    private var adsEnabled = true

    // --- Observers for live data ---
    private val proObserver = Observer<Boolean> { isPro -> onProStatusChanged(isPro) }
    private val adLoadingObserver = Observer<Boolean> { isLoading -> onAdLoadingChanged(isLoading) }
    /**
     * The emitted value is ignored; the observer only triggers a full redraw. The same instance is
     * attached to both the display-timer and cooldown LiveData.
     */
    private val timerObserver = Observer<Int> { _ -> onTimerChanged(0) }
    private val priceObserver = Observer<List<com.android.billingclient.api.ProductDetails>> { products ->
        if (products != null) updatePrices(products)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.TransparentBottomSheetDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.coins_bottom_sheet, container, false)
        bindViews(view)
        // Must run after bindViews, because the hide branch below touches the bound cards.
        adsEnabled = Utils.isGooglePlayAvailable(MyApplication.getApplication())
        if (!adsEnabled) {
            card5Coins.visibility = View.GONE
            cardPro.visibility = View.GONE
            tvContactSupport.visibility = View.GONE
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        tvContactSupport.setOnClickListener { onContactClick(it) }

        // Set click listeners
        btnLoadAd.setOnClickListener { onLoadAdClick(it) }
        btnOpenAd.setOnClickListener { onOpenAdClick(it) }
        btnBuy5Coins.setOnClickListener { onBuy5CoinsClick(it) }
        btnBuyPro.setOnClickListener { onBuyProClick(it) }

        observeViewModels()

        // Initial update
        updateCardVisibility(BillingManager.getProLiveData().value == true)
        updateButtons()

        // Ad blocker error message
        var msg = Utils.getStringResource(R.string.ad_blocker_detected_msg)
        val excIdx = msg.indexOf("!")
        if (excIdx >= 0) {
            msg = msg.substring(0, excIdx + 1)
        }
        tvAdblockerError.setText(msg)

        // Ad blocker check loop
        val scope = lifecycleScope
        // Uses the fragment's lifecycleScope, not the view's, so the loop runs until the fragment
        // is destroyed. It only acts when the detector flag differs from the last seen value,
        // starting from null so the first pass always applies it.
        scope.launch {
            var prev: Boolean? = null
            while (true) {
                if (AdBlockDetector.isBlockingDetected != prev) {
                    val current = AdBlockDetector.isBlockingDetected
                    prev = current
                    withContext(Dispatchers.Main) {
                        tvAdblockerError.visibility = if (current) View.VISIBLE else View.GONE
                    }
                    updateButtons()
                }
                delay(1000)
            }
        }
    }

    override fun onDestroyView() {
        try {
            // timerObserver is removed from both timer LiveData it was attached to; any exception
            // here is swallowed so super.onDestroyView still runs.
            AdsManager.getAdLoadingLiveData().removeObserver(adLoadingObserver)
            AdsManager.getTimerLiveData().removeObserver(timerObserver)
            AdsManager.getCooldownLiveData().removeObserver(timerObserver)
            BillingManager.getProLiveData().removeObserver(proObserver)
            BillingManager.getProductDetailsLiveData().removeObserver(priceObserver)
        } catch (e: Throwable) { }
        super.onDestroyView()
    }

    private fun bindViews(v: View) {
        btnLoadAd = v.findViewById(R.id.btn_load_ad)
        btnOpenAd = v.findViewById(R.id.btn_open_ad)
        circularProgressBar = v.findViewById(R.id.circular_progress_bar)
        tvLoadingTimer = v.findViewById(R.id.tv_loading_timer)
        tvAdblockerError = v.findViewById(R.id.tv_adblocker_error)
        card5Coins = v.findViewById(R.id.card_5_coins)
        cardPro = v.findViewById(R.id.card_pro)
        tv5CoinsPrice = v.findViewById(R.id.tv_5_coins)
        tvUltimateCoinsPrice = v.findViewById(R.id.tv_ultimate_coins)
        btnBuy5Coins = v.findViewById(R.id.btn_buy_5_coins)
        btnBuyPro = v.findViewById(R.id.btn_buy_pro)
        tvContactSupport = v.findViewById(R.id.tv_contact_support)
    }

    private fun observeViewModels() {
        AdsManager.getAdLoadingLiveData().observe(viewLifecycleOwner, adLoadingObserver)
        AdsManager.getTimerLiveData().observe(viewLifecycleOwner, timerObserver)
        AdsManager.getCooldownLiveData().observe(viewLifecycleOwner, timerObserver)
        BillingManager.getProLiveData().observe(viewLifecycleOwner, proObserver)
        BillingManager.getProductDetailsLiveData().observe(viewLifecycleOwner, priceObserver)
    }

    // --- UI event handlers ---

    private fun onContactClick(v: View) {
        activity?.let { showContactUsDialogCoroutine(it) }
    }

    private fun onLoadAdClick(v: View) {
        startLoadRewardedAd()
    }

    private fun onOpenAdClick(v: View) {
        // Opening needs a loaded ad (ad-loading flag true) and no reward load in progress;
        // otherwise the tap is ignored.
        if (AdsManager.getAdLoadingLiveData().value != true) return
        if (AdsManager.getRewardLoadingLiveData().value == true) return
        openRewardedAd()
    }

    private fun onBuy5CoinsClick(v: View) {
        val id = BillingManager.getCoins5ProductId()
        purchaseWithAccessCheck(id)
    }

    private fun onBuyProClick(v: View) {
        val id = BillingManager.getUltimateProductId()
        purchaseWithAccessCheck(id)
    }

    // --- Observer handlers ---

    private fun onProStatusChanged(isPro: Boolean) {
        updateCardVisibility(isPro)
    }

    private fun onAdLoadingChanged(isLoading: Boolean) {
        updateButtons()
    }

    private fun onTimerChanged(unused: Int) {
        updateButtons()
    }

    /**
     * For each product, takes the single one-time offer price if present, else the first entry of
     * the offer list, else "0.00$". Only the coin-pack and pro ids update a label; other ids are
     * ignored.
     */
    private fun updatePrices(productList: List<com.android.billingclient.api.ProductDetails?>?) {
        if (productList == null || productList.isEmpty()) return

        for (product in productList) {
            if (product == null) continue
            val productId = product.productId

            var price = "0.00$"
            if (product.oneTimePurchaseOfferDetails != null) {
                price = product.oneTimePurchaseOfferDetails!!.formattedPrice
            } else if (product.oneTimePurchaseOfferDetailsList != null) {
                price = product.oneTimePurchaseOfferDetailsList!!.firstOrNull()?.formattedPrice ?: price
            }

            if (productId == BillingManager.getCoins5ProductId()) {
                tv5CoinsPrice.text = price
            } else if (productId == BillingManager.getUltimateProductId()) {
                tvUltimateCoinsPrice.text = price
            }
        }
    }

    private fun purchaseWithAccessCheck(productId: String?) {
        // With no current activity nothing happens and the sheet stays open. Otherwise the sheet
        // is dismissed right after the check starts, even if the parental gate is still waiting
        // for an answer.
        val activity = MyMainActivity.currentActivity() ?: return
        checkAccessPermission { granted ->
            purchaseProduct(productId, activity, granted)
        }
        try { dismiss() } catch (e: Exception) { }
    }

    private fun purchaseProduct(
        productId: String?,
        activity: androidx.fragment.app.FragmentActivity,
        granted: Boolean
    ) {
        // Denied access or a null id ends here. The product is looked up in the cached
        // product-details list, and the first matching entry starts the billing flow; no match
        // does nothing.
        if (!granted || productId == null) return

        val productList = BillingManager.getProductDetailsLiveData().value ?: return

        for (product in productList) {
            if (product != null && product.getProductId() == productId) {
                BillingManager.launchPurchaseFlow(activity, product)
                break
            }
        }
    }

    private fun openRewardedAd() {
        // Prefers the host activity when it is a MyMainActivity, falling back to the app's current
        // activity; with neither, nothing is shown and the sheet stays open.
        var ctx: android.content.Context? = activity
        if (ctx !is MyMainActivity) {
            ctx = MyMainActivity.currentActivity()
            if (ctx == null) return
        }
        // A fresh MainScope is used so the show call survives the dismiss below. A successful show
        // clears the loaded flag and sets the display timer to 3, so the next redraw shows a
        // disabled countdown button.
        val scope = MainScope()
        scope.launch {
            val shown = AdsManager.showRewardedAd((ctx as MyMainActivity))
            if (shown) {
                AdsManager.getAdLoadingLiveData().setValue(false)
                AdsManager.getTimerLiveData().setValue(3)
            }
        }
        try { dismiss() } catch (e: Exception) { }
    }

    /**
     * Redraws by priority, and the first matching state wins: reward loading, then display timer,
     * then loaded ad, then load button, then spinner. It locks on the fragment because the
     * ad-block loop and the observers both call it.
     */
    @Synchronized
    private fun updateButtons() {
        val rewardLoading = AdsManager.getRewardLoadingLiveData().value == true
        val adLoaded = AdsManager.getAdLoadingLiveData().value == true
        val displayTimer = AdsManager.getTimerLiveData().value ?: 0
        val cooldownTimer = AdsManager.getCooldownLiveData().value ?: 0
        val isAdLoaded = AdsManager.isAdLoaded()
        val canShow = AdsManager.canShowLoadButton() ?: true

        // Reward loading
        if (rewardLoading) {
            circularProgressBar.visibility = View.VISIBLE
            btnLoadAd.visibility = View.GONE
            btnOpenAd.visibility = View.GONE
            tvLoadingTimer.visibility = if (AdsManager.getRewardLoadingLiveData().value == true) View.VISIBLE else View.GONE
            // Shows the larger of the two timers; with cooldown 5 and display 2 the label reads
            // "5s".
            tvLoadingTimer.text = String.format(Locale.US, "%ds", maxOf(cooldownTimer, displayTimer))
            return
        }

        // Stop loading
        circularProgressBar.visibility = View.GONE

        // A running display timer takes precedence over a loaded ad: with timer 3 and the ad
        // loaded, the open button stays visible but disabled and reads "3s".
        if (displayTimer > 0) {
            // Display timer active
            btnLoadAd.visibility = View.GONE
            btnOpenAd.visibility = View.VISIBLE
            btnOpenAd.isEnabled = false
            btnOpenAd.text = String.format(Locale.US, "%ds", displayTimer)
            tvLoadingTimer.visibility = View.GONE
            return
        }

        tvLoadingTimer.visibility = View.GONE

        if (adLoaded) {
            // Ad is loaded and ready to show
            btnLoadAd.visibility = View.GONE
            btnOpenAd.visibility = View.VISIBLE
            btnOpenAd.isEnabled = true
            btnOpenAd.text = Utils.getStringResource(R.string.open_ad)
            return
        }

        // The load button shows when the manager reports an ad loaded or says the load button
        // cannot be shown; a null from canShowLoadButton counts as true.
        if (isAdLoaded || !canShow) {
            // Load button
            btnLoadAd.visibility = View.VISIBLE
            btnOpenAd.visibility = View.GONE
            return
        }

        // Still loading or checking
        btnLoadAd.visibility = View.GONE
        btnOpenAd.visibility = View.GONE
        // The fallback state shows a spinner unless an ad blocker is detected, in which case the
        // error text from the polling loop is the only feedback.
        circularProgressBar.visibility = if (AdBlockDetector.isBlockingDetected) View.GONE else View.VISIBLE
    }

    private fun updateCardVisibility(hasPro: Boolean) {
        if (!adsEnabled) {
            card5Coins.visibility = View.GONE
            cardPro.visibility = View.GONE
            tvContactSupport.visibility = View.GONE
            return
        }
        // Each card needs hasPro true, a non-null product id and no age-safety block. The support
        // link depends only on hasPro.
        val accessRestricted = AgeSafetyManager.accessState.isBlocked()
        val show5 = hasPro && BillingManager.getCoins5ProductId() != null && !accessRestricted
        val showPro = hasPro && BillingManager.getUltimateProductId() != null && !accessRestricted
        card5Coins.visibility = if (show5) View.VISIBLE else View.GONE
        cardPro.visibility = if (showPro) View.VISIBLE else View.GONE
        tvContactSupport.visibility = if (hasPro) View.VISIBLE else View.GONE
    }

    /**
     * Returns false when the ad blocker check is disabled or no ad blocker is detected. When it
     * returns true, callers skip their own toast so the user doesn't get two messages.
     */
    private suspend fun showAdBlockerDialogIfNeeded(): Boolean {
        // A true return means only that the check is enabled and blocking is detected. It is still
        // true when no activity is available and no dialog appears.
        if (!AdBlockDetector.checkEnabled || !AdBlockDetector.isBlockingDetected) return false

        withContext(Dispatchers.Main) {
            val activity = MyMainActivity.currentActivity() ?: return@withContext

            AlertDialog.Builder(activity, R.style.MyDialogTheme)
                .setCancelable(false)
                .setTitle(Utils.getStringResource(R.string.error))
                .setMessage(Utils.getStringResource(R.string.ad_blocker_detected_msg))
                .setPositiveButton(Utils.getStringResource(R.string.ok)) { dialog, _ ->
                    dialog.dismiss()
                    // Waits 200 ms after the dialog closes, then reloads the config through the
                    // current activity unless the fragment state reports a load already in
                    // progress; reload errors are swallowed.
                    MainScope().launch {
                        delay(200)
                        val loading = MyApplication.FragmentState.getFragmentState().loadingState.value
                        if (loading != true) {
                            try {
                                val act = MyMainActivity.currentActivity()
                                if (act != null) ConfigLoader.load(act)
                            } catch (e: Exception) { }
                        }
                    }
                }
                .setNegativeButton(Utils.getStringResource(R.string.contact_support)) { dialog, _ ->
                    dialog.dismiss()
                    // Opens the support page through a chooser in a new task. Any failure is
                    // recorded to Crashlytics and reported to the user with an error dialog.
                    MainScope().launch {
                        try {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.appvendor.example/contact.html"))
                            intent.addCategory(Intent.CATEGORY_BROWSABLE)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            val ctx = MyMainActivity.currentActivity()
                            if (ctx != null) {
                                ctx.startActivity(Intent.createChooser(intent, null))
                            }
                        } catch (e: Exception) {
                            FirebaseCrashlytics.getInstance().recordException(e)
                            Utils.showDialog(
                                Utils.getStringResource(R.string.error),
                                Utils.getStringResource(R.string.could_not_open_browser),
                                Utils.getStringResource(R.string.ok)
                            )
                        }
                    }
                }
                .show()
        }

        return true
    }

    @Synchronized
    private fun startLoadRewardedAd() {
        // A reward load already in progress only refreshes the buttons; no second load starts.
        if (AdsManager.getRewardLoadingLiveData().value == true) {
            updateButtons()
            return
        }

        // Each nonzero code shows its own message and returns. Code -1 first offers the ad-blocker
        // dialog and shows its toast only when no dialog was needed. Codes not listed do nothing.
        when (AdsManager.getLoadErrorCode()) {
            -4 -> {
                ToastUtils.showToast(Utils.getStringResource(R.string.you_got_enough_coins))
                return
            }
            -2 -> {
                ToastUtils.showToast(Utils.getStringResource(R.string.max_daily_ads_reached_try_again_tomorrow))
                return
            }
            -3 -> {
                ToastUtils.showToast(Utils.getStringResource(R.string.no_more_ads_restart_app_and_try_again))
                return
            }
            -1 -> {
                MainScope().launch {
                    if (!showAdBlockerDialogIfNeeded()) {
                        ToastUtils.showToast(Utils.getStringResource(R.string.not_initialized_restart_app_and_try_again))
                    }
                }
                return
            }
            0 -> {
                // The lock covers only this dispatch; the launched coroutine runs after
                // startLoadRewardedAd returns, so two quick taps can each start a load.
                MainScope().launch {
                    val blocked = showAdBlockerDialogIfNeeded()
                    if (blocked) return@launch

                    // Shows the spinner before loading, because updateButtons is not called until
                    // the load finishes.
                    circularProgressBar.visibility = View.VISIBLE
                    btnLoadAd.visibility = View.GONE
                    btnOpenAd.visibility = View.GONE

                    ToastUtils.showToast(
                        Utils.getStringResource(R.string.loading) + ", " +
                        Utils.getStringResource(R.string.please_wait)
                    )

                    // Load the rewarded ad
                    withContext(Dispatchers.IO) {
                        // Runs on the IO dispatcher; the loaded flag is read afterwards, on the
                        // main thread.
                        AdsManager.loadRewardedAd()
                    }

                    val adLoaded = AdsManager.getAdLoadingLiveData().value == true
                    if (adLoaded) {
                        updateButtons()
                        return@launch
                    }

                    // After a failed load, the ad-blocker dialog replaces the no-ads toast when
                    // blocking is detected; the buttons are redrawn in either case.
                    val blockedInner = showAdBlockerDialogIfNeeded()
                    if (!blockedInner) {
                        ToastUtils.showToast(Utils.getStringResource(R.string.no_ads_found_msg))
                    }
                    updateButtons()
                }
            }
        }
    }

    /**
     * Covers every AccessStatus. ENABLED, DISABLED and pending approval answer at once, the last
     * two after showing a dialog. Parental consent answers later, from the gate's pass or fail
     * callback, so callers must not assume onResult has run when this returns.
     */
    private fun checkAccessPermission(onResult: (Boolean) -> Unit) {
        when (AgeSafetyManager.accessState) {
            AccessStatus.ENABLED -> {
                onResult(true)
            }
            AccessStatus.DISABLED -> {
                Utils.showDialog(
                    Utils.getStringResource(R.string.access_denied),
                    Utils.getStringResource(R.string.access_denied_by_parent),
                    Utils.getStringResource(R.string.ok)
                )
                onResult(false)
            }
            AccessStatus.DISABLED_PENDING_APPROVAL -> {
                Utils.showDialog(
                    Utils.getStringResource(R.string.pending_approval),
                    Utils.getStringResource(R.string.pending_approval_message),
                    Utils.getStringResource(R.string.ok)
                )
                onResult(false)
            }
            AccessStatus.PARENTAL_CONSENT_REQUIRED -> {
                Utils.showParentalGate(
                    { onResult(true) },
                    { onResult(false) }
                )
            }
        }
    }

    companion object {
        /**
         * Fixed tag string for this sheet.
         */
        const val TAG = "CoinsButtomSheet"
    }
}
