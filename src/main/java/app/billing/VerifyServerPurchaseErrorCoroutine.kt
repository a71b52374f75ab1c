/*
 * Shows the exception's message in an error dialog on the current activity, or does nothing when
 * there is none.
 */
package app.billing

import app.billing.BillingManager.showErrorDialog
import com.torbera.commons.MyMainActivity

internal fun verifyServerPurchaseErrorCoroutine(ex: Exception) {
    val activity = MyMainActivity.currentActivity()
    if (activity != null) {
        showErrorDialog(activity, ex.message)
    }
}
