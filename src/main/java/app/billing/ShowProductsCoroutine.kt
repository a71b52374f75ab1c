/*
 * Rebuilds productDetailsData from an empty list by querying the billing client for one in-app
 * product at a time, in skuIds order. When a query answers OK, that product's details are appended
 * to the shared list. A product whose query never succeeds is left out, and the loop moves on to
 * the next ID.
 */
package app.billing

import app.billing.BillingManager.billingClient
import app.billing.BillingManager.productDetailsData
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.queryProductDetails
import kotlinx.coroutines.delay

/**
 * Load in-app product details, retrying each product up to five times.
 * 
 * @param skuIds List of in-app product IDs to query
 */
suspend fun showProductsCoroutine(skuIds: List<String>) {
    productDetailsData.value = arrayListOf()

    for (skuId in skuIds) {
        var tryCount = 0
        var maxTries = 5

        // Each ID gets at most five attempts, with tryCount running from 0 to 4. A non-OK answer
        // or an exception bumps tryCount and waits one second, so an ID that succeeds on its third
        // attempt costs about two seconds of delay.
        while (tryCount < maxTries) {
            try {
                val params = QueryProductDetailsParams.newBuilder()
                    .setProductList(
                        listOf(
                            QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(skuId)
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build()
                        )
                    )
                    .build()

                val result = billingClient.queryProductDetails(params)

                when (result.billingResult.responseCode) {
                    BillingClient.BillingResponseCode.OK -> {
                        val productList = productDetailsData.value ?: ArrayList()
                        synchronized(productList) {
                            val newProductList = result.productDetailsList?.toList() ?: emptyList()
                            productList.addAll(newProductList)
                            productDetailsData.value = productList
                        }
                        // Success leaves the retry loop at once, skipping both the increment and
                        // the one-second delay.
                        break
                    }

                    else -> result.billingResult.debugMessage
                }
            } catch (ex: Exception) {
                // Failed attempts are retried after a delay
            }
            tryCount++
            delay(1000)
        }
    }
}
