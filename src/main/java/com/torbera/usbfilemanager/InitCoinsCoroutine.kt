package com.torbera.usbfilemanager

import android.view.View
import androidx.cardview.widget.CardView
import com.torbera.commons.CoinsManager
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Ad-free users get no coins chip and no ad cards. Otherwise the chip shows, opens the coins sheet
 * and the start ads run.
 */
fun MainActivity.initCoinsCoroutine(isPurchased: Boolean) {
    if (isPurchased) {
        // When ad-free, the ad card views are hidden too and start ads are skipped.
        if (CoinsManager.isAdFree()) {
            coinsLayout.visibility = View.GONE
            findViewById<CardView>(R.id.mrec_card_view).visibility = View.GONE
            findViewById<CardView>(R.id.banner_card_view).visibility = View.GONE
        } else {
            coinsLayout.visibility = View.VISIBLE
            coinsLayout.setOnClickListener { openCoinsOffer(it) }
            runStartAds()
        }
    } else {
        coinsLayout.visibility = View.VISIBLE
        coinsLayout.setOnClickListener { onCoinsLayoutClick(it) }
        runStartAds()
    }
}

private fun MainActivity.openCoinsOffer(view: View) {
    MainScope().launch { openCoinsDialog() }
}

private fun MainActivity.onCoinsLayoutClick(view: View) {
    MainScope().launch { openCoinsDialog() }
}
