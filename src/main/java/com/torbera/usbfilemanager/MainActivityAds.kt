/*
 * MainActivity extensions for coins and ads: startCoinsAndAds runs once from onCreate, while the
 * coins sheet and the ad start are opened on demand.
 */
package com.torbera.usbfilemanager

import android.view.View
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import app.billing.BillingManager
import com.torbera.commons.CoinsButtomSheet
import com.torbera.commons.CoinsManager
import com.torbera.commons.startAdFlowCoroutine
import kotlinx.coroutines.launch

/**
 * The money side of the main screen at start: the age check and the consent it decides, then the
 * store; its answer (ad-free or not) sets up the coins chip and the ads. Also the coin count, the
 * rate button, and bought coins handed on at each resume.
 */
fun MainActivity.startCoinsAndAds() {
    // The label follows CoinsManager.coins only while the activity is started.
    CoinsManager.coins.observe(this) { findViewById<TextView>(R.id.tv_coins).text = it.toString() }
    findViewById<View>(R.id.ib_star).setOnClickListener { rateApp(this) }
    // Runs on every resume, not only the first.
    lifecycle.addObserver(LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) pendingPreferenceCoroutine()
    })
    // Each step finishes before the next begins, so consent is settled before the store connects.
    lifecycleScope.launch {
        accessDecisionCoroutine()
        consentInitCoroutine()
        BillingManager.retryConnection { isPurchased -> initCoinsCoroutine(isPurchased) }
        coinsHintCoroutine()
    }
}

/** Opens the coins sheet, unless it is already open. */
fun MainActivity.openCoinsDialog() {
    val manager = supportFragmentManager
    // Showing the sheet after the state is saved would throw; the tag check keeps the sheet to a
    // single copy.
    if (manager.isStateSaved || manager.findFragmentByTag(CoinsButtomSheet.TAG) != null) return
    CoinsButtomSheet().show(manager, CoinsButtomSheet.TAG)
}

/** Starts the ads of the main screen. */
fun MainActivity.runStartAds() {
    lifecycleScope.launch { startAdFlowCoroutine() }
}
