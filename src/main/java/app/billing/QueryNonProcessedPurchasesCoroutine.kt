/*
 * Hands the purchase from each pair to processPurchase in list order; the Int half of each pair is
 * never read.
 */
package app.billing

import app.billing.BillingManager.processPurchase
import com.android.billingclient.api.Purchase

/**
 * Process non-processed purchases.
 */
internal suspend fun queryNonProcessedPurchasesCoroutine(nonProcessedPurchases: List<Pair<Purchase, Int>>) {
    // Process non-processed purchases
    for (purchasePair in nonProcessedPurchases) {
        val purchase = purchasePair.first
        processPurchase(purchase)
    }
}
