/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing-ktx), which needs the Play
 * Store. The stand-in store connects, knows each product it is asked about (without a price) and
 * answers unpaid: a purchase flow ends as cancelled by the user, unless a test has called
 * PlayStoreStandIn.approveNextPurchase() first. Only purchases the stand-in made can be
 * acknowledged or consumed. Called members only.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID
import org.json.JSONObject

class BillingResult(val responseCode: Int, val debugMessage: String = "")

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

/** The stand-in store's state: the purchases it made, and a test's approval of the next one. */
object PlayStoreStandIn {
    internal val owned = LinkedHashMap<String, Purchase>()
    @Volatile
    internal var approveNext = false

    /** A test's own call: the next purchase flow ends paid instead of cancelled. */
    fun approveNextPurchase() {
        approveNext = true
    }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val ITEM_NOT_OWNED = 8
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build() = BillingClient(listener)
    }

    private val main = Handler(Looper.getMainLooper())

    @Volatile
    var isReady = false
        private set

    fun startConnection(listener: BillingClientStateListener) {
        isReady = true
        main.post { listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    fun endConnection() {
        isReady = false
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        // A client that is not connected gets SERVICE_UNAVAILABLE here, where Play Billing answers
        // SERVICE_DISCONNECTED.
        if (!isReady) return BillingResult(BillingResponseCode.SERVICE_UNAVAILABLE, "not connected")
        val product = params.productDetailsParamsList.first().productDetails
        val paid = PlayStoreStandIn.approveNext
        PlayStoreStandIn.approveNext = false
        main.post {
            if (paid) {
                val json = JSONObject().put("productId", product.productId)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                val purchase = Purchase(json.toString(), "")
                synchronized(PlayStoreStandIn.owned) { PlayStoreStandIn.owned[purchase.purchaseToken] = purchase }
                listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(purchase))
            } else {
                listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "cancelled"), null)
            }
        }
        return BillingResult(BillingResponseCode.OK)
    }

    internal fun owned(): List<Purchase> = synchronized(PlayStoreStandIn.owned) { PlayStoreStandIn.owned.values.toList() }

    internal fun settle(token: String, consume: Boolean): BillingResult = synchronized(PlayStoreStandIn.owned) {
        val purchase = PlayStoreStandIn.owned[token]
            ?: return BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "unknown purchase")
        if (consume) PlayStoreStandIn.owned.remove(token)
        else PlayStoreStandIn.owned[token] = Purchase(
            JSONObject(purchase.originalJson).put("acknowledged", true).toString(), purchase.signature
        )
        BillingResult(BillingResponseCode.OK)
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}

suspend fun BillingClient.queryProductDetails(params: QueryProductDetailsParams): ProductDetailsResult =
    if (!isReady) ProductDetailsResult(BillingResult(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE), null)
    else ProductDetailsResult(
        BillingResult(BillingClient.BillingResponseCode.OK),
        params.productList.map { ProductDetails(it.productId, it.productType) }
    )

suspend fun BillingClient.queryPurchasesAsync(params: QueryPurchasesParams): PurchasesResult =
    PurchasesResult(BillingResult(BillingClient.BillingResponseCode.OK), owned())

/**
 * Acknowledges, as consumePurchase consumes, even when the client is not connected, where Play
 * Billing answers SERVICE_DISCONNECTED.
 */
suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult =
    settle(params.purchaseToken, consume = false)

suspend fun BillingClient.consumePurchase(params: ConsumeParams): ConsumeResult =
    ConsumeResult(settle(params.purchaseToken, consume = true), params.purchaseToken)
