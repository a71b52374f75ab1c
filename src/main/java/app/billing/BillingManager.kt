/*
 * Manages in-app purchases for the app through one shared object. retryConnection builds a fresh
 * client and connects. Once setup succeeds, the listener queries existing in-app purchases,
 * retries stored unverified ones, refreshes the product offer and reports the ad-free state to the
 * caller. New purchases arrive through purchasesListener and go through processPurchase, which
 * consumes coin packs or acknowledges the ultimate product. billingClient is reassigned on every
 * reconnect, so retryConnection must run before any other member touches it.
 */
package app.billing

import android.annotation.SuppressLint
import android.app.Activity
import android.util.Log
import androidx.core.content.edit
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.consumePurchase
import com.android.billingclient.api.queryPurchasesAsync
import com.torbera.commons.AdsManager
import com.torbera.commons.CoinsManager
import com.torbera.commons.MyApplication
import com.torbera.commons.MyMainActivity
import com.torbera.commons.ProgressDialog
import com.torbera.commons.R
import com.torbera.commons.Utils
import com.torbera.usbfilemanager.pendingPreferenceCoroutine
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@SuppressLint("StaticFieldLeak")
object BillingManager {
    /** Purchases whose verification failed; retried at the next connection. */
    private const val UNPROCESSED_KEY = "unprocessed_purchases"
    /**
     * Added to the pending coin count for each verified coin purchase, so a stored count of 3
     * becomes 8.
     */
    private const val COINS_PER_PACK = 5

    /**
     * Reading this before the first retryConnection throws UninitializedPropertyAccessException.
     */
    lateinit var billingClient: BillingClient
    /**
     * Counts consecutive failed setups. It is reset to 0 on success, and the fifth failure stops
     * retrying.
     */
    private var retryCount = 0
    /**
     * Starts as an empty list, so updateLoadingState reports false until at least one product is
     * present.
     */
    val productDetailsData = MutableLiveData<ArrayList<ProductDetails>>(arrayListOf())
    /** True once the store is connected and knows the products, so they can be offered. */
    private val proData = MutableLiveData(false)

    /**
     * Launched on the main scope because processPurchase suspends and the error branch shows a
     * dialog.
     */
    private val purchasesListener = PurchasesUpdatedListener { result, purchases ->
        MainScope().launch {
            when (result.responseCode) {
                // An OK result with a null list does nothing.
                BillingClient.BillingResponseCode.OK -> purchases?.forEach { processPurchase(it) }
                // A cancel by the user is ignored without an error dialog.
                BillingClient.BillingResponseCode.USER_CANCELED -> Unit
                else -> MyMainActivity.currentActivity()?.let { showErrorDialog(it, result.debugMessage) }
            }
        }
    }

    fun getProLiveData(): LiveData<Boolean> = proData

    fun getProductDetailsLiveData(): LiveData<ArrayList<ProductDetails>> = productDetailsData

    fun getCoins5ProductId(): String? = productId(R.string.coins_5_product_id)

    fun getUltimateProductId(): String? = productId(R.string.ultimate_product_id)

    /**
     * A blank resource yields null, so listOfNotNull in updateLoadingState leaves that product
     * out.
     */
    private fun productId(id: Int): String? = Utils.getStringResource(id).ifBlank { null }

    /** Connects to the store (a new client each time), then restores purchases; see BillingSetupListener. */
    fun retryConnection(callback: (suspend (Boolean) -> Unit)?) {
        // The listener is attached here, so purchases from any later billing flow reach
        // purchasesListener.
        billingClient = BillingClient.newBuilder(MyApplication.getApplication()).setListener(purchasesListener).build()
        billingClient.startConnection(BillingSetupListener(callback))
    }

    fun launchPurchaseFlow(activity: Activity, product: ProductDetails) {
        val params = BillingFlowParams.newBuilder().setProductDetailsParamsList(
            listOf(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product).build())
        ).build()
        // Only a failure to start is logged here; the outcome of the flow arrives later through
        // purchasesListener.
        val result = billingClient.launchBillingFlow(activity, params)
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            Log.e("IAP", "launchBillingFlow: " + result.debugMessage)
        }
    }

    private suspend fun queryExistingPurchases() {
        // Only one-time products are queried; subscriptions are not.
        val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        queryExistingPurchasesCoroutine(billingClient.queryPurchasesAsync(params))
    }

    /** Retries the purchases that could not be verified before; true when the user is ad-free. */
    private suspend fun queryPurchases(): Boolean {
        queryNonProcessedPurchasesCoroutine(Utils.loadPurchases(UNPROCESSED_KEY))
        return CoinsManager.isAdFree()
    }

    private fun updateLoadingState() {
        MainScope().launch {
            showProductsCoroutine(listOfNotNull(getCoins5ProductId(), getUltimateProductId()))
            // For example, a ready client with two loaded products sets true, while an empty
            // product list sets false even when connected.
            proData.value = billingClient.isReady && !productDetailsData.value.isNullOrEmpty()
        }
    }

    /**
     * Verifies a purchase with the store, then grants it: five coins are consumed and wait under
     * CoinsManager.PENDING_KEY until handed on, "ultimate" is acknowledged and makes the user
     * ad-free. A purchase that fails is kept for the next connection.
     */
    suspend fun processPurchase(purchase: Purchase) {
        // Pending or other non-purchased states return before anything is stored, so they are not
        // added to the retry list.
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) return
        val activity = MyMainActivity.currentActivity()
        val progress = ProgressDialog.newInstance()
        // The dialog coroutine starts only when an activity exists, and it runs alongside the
        // store calls below.
        if (activity != null) MainScope().launch { verifyServerPurchaseCoroutine(progress, activity) }
        var verified = false
        try {
            val ack = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
            // Only the first product id decides the branch. Any other id gives false, so the
            // purchase is kept for retry.
            verified = when (purchase.products.firstOrNull()) {
                getCoins5ProductId() -> billingClient.consumePurchase(
                    ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                ).billingResult.responseCode == BillingClient.BillingResponseCode.OK
                // An already acknowledged purchase counts as verified without another store call.
                getUltimateProductId() -> purchase.isAcknowledged ||
                    billingClient.acknowledgePurchase(ack).responseCode == BillingClient.BillingResponseCode.OK
                else -> false
            }
        } catch (ex: Exception) {
            // A thrown exception leaves verified false, so the purchase falls into the retry
            // branch below.
            verifyServerPurchaseErrorCoroutine(ex)
        } finally {
            verifyServerPurchaseFinalCoroutine(progress)
        }
        val unprocessed = Utils.loadPurchases(UNPROCESSED_KEY)
        // Removing by token first keeps one entry per purchase and drops the entry once a retry
        // succeeds.
        unprocessed.removeAll { it.first.purchaseToken == purchase.purchaseToken }
        if (!verified) {
            unprocessed.add(Pair(purchase, 0))
            verifyPurchaseCoroutine()
        } else if (purchase.products.firstOrNull() == getUltimateProductId()) {
            CoinsManager.setAdFree()
            AdsManager.handleProVersion()
        } else {
            // With no stored count the default 0 becomes 5.
            Utils.prefs.edit {
                putInt(CoinsManager.PENDING_KEY, Utils.prefs.getInt(CoinsManager.PENDING_KEY, 0) + COINS_PER_PACK)
            }
            pendingPreferenceCoroutine()
        }
        // Saved after every branch, so both additions and removals persist.
        Utils.savePurchases(UNPROCESSED_KEY, unprocessed)
    }

    fun showErrorDialog(activity: MyMainActivity, message: String? = null, customMessage: String? = null) {
        // No dialog is shown for a finishing activity.
        if (activity.isFinishing) return
        Utils.showDialog(
            Utils.getStringResource(R.string.error),
            customMessage ?: message ?: Utils.getStringResource(R.string.error),
            Utils.getStringResource(R.string.ok)
        )
    }

    private class BillingSetupListener(
        private val callback: (suspend(Boolean) -> Unit)?,
    ) : BillingClientStateListener {

        override fun onBillingSetupFinished(billingResult: BillingResult) {
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                retryCount = 0
                MainScope().launch {
                    // Polls every 100 ms until the client reports ready.
                    while (!billingClient.isReady) {
                        delay(100.milliseconds)
                    }
                    // The steps run in order, and the callback gets the ad-free result only after
                    // purchases and products are handled.
                    queryExistingPurchases()
                    val res = queryPurchases()
                    updateLoadingState()
                    callback?.invoke(res)
                }
            } else {
                MainScope().launch {
                    // For example, the first failure sets 1 and retries after one second; the
                    // fifth failure calls back false instead.
                    retryCount++
                    billingClient.endConnection()
                    // Give up after five failed setup attempts
                    if (retryCount >= 5) {
                        callback?.invoke(false)
                    } else {
                        delay(1000.milliseconds)
                        retryConnection(callback)
                        Log.e("IAP", "onBillingSetupFinished: " + billingResult.debugMessage)
                    }
                }
            }
        }

        /**
         * Reconnects at once with the same callback, with no delay and no change to retryCount.
         */
        override fun onBillingServiceDisconnected() {
            billingClient.endConnection()
            retryConnection(callback)
        }
    }
}
