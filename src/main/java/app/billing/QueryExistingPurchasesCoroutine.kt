/*
 * Passes every purchase in the result whose state is PURCHASED to processPurchase, in list order;
 * pending purchases and any other state are skipped.
 */
package app.billing

import app.billing.BillingManager.processPurchase
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResult

/**
 * Query existing purchases. Processes only PURCHASED state.
 */
internal suspend fun queryExistingPurchasesCoroutine(result: PurchasesResult) {
    result.purchasesList.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }.forEach {
        processPurchase(it)
    }
}
