package app.billing

import android.annotation.SuppressLint
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@SuppressLint("StaticFieldLeak")
object BillingManager {

    private class BillingSetupListener(
        private val callback: (suspend(Boolean) -> Unit)?,
    ) : BillingClientStateListener {

        override fun onBillingSetupFinished(billingResult: BillingResult) {
            // A successful setup resets retryCount, so later failures get a fresh budget of five
            // attempts.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                retryCount = 0
                MainScope().launch {
                    // Polls every 100 ms until the client is ready, so the purchase queries never
                    // run early.
                    while (!billingClient.isReady) {
                        delay(100.milliseconds)
                    }
                    queryExistingPurchases()
                    val res = queryPurchases()
                    // Runs only after both queries finish; the callback then receives
                    // queryPurchases' result.
                    updateLoadingState()
                    callback?.invoke(res)
                }
            } else {
                MainScope().launch {
                    retryCount++
                    billingClient.endConnection()
                    // Give up after five failed setup attempts
                    if (retryCount >= 5) {
                        callback?.invoke(false)
                    } else {
                        // Waits one second between setup attempts.
                        delay(1000.milliseconds)
                        retryConnection(callback)
                        Log.e("IAP", "onBillingSetupFinished: " + billingResult.debugMessage)
                    }
                }
            }
        }

        override fun onBillingServiceDisconnected() {
            billingClient.endConnection()
            retryConnection(callback)
        }
    }
}
