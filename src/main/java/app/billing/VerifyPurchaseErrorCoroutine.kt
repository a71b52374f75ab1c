/*
 * Shows an error dialog with the exception's message on the current activity; without an activity
 * it does nothing.
 */
package app.billing

import app.billing.BillingManager.showErrorDialog
import com.torbera.commons.MyMainActivity

internal fun verifyPurchaseErrorCoroutine(ex: Exception) {
    val activity = MyMainActivity.currentActivity()
    if (activity != null) {
        showErrorDialog(activity, ex.message)
    }
}
