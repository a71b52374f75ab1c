package app.billing

import app.billing.BillingManager.showErrorDialog
import com.torbera.commons.MyMainActivity
import com.torbera.commons.R
import com.torbera.commons.Utils

/**
 * Show the verification failed dialog on the current activity.
 */
internal fun verifyPurchaseCoroutine() {
    val activity = MyMainActivity.currentActivity()
    // With no current activity, the dialog is skipped and the failure is not shown.
    if (activity != null) {
        showErrorDialog(activity, customMessage = Utils.getStringResource(R.string.verification_failed))
    }
}
