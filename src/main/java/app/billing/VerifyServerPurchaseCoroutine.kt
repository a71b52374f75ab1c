package app.billing

import com.torbera.commons.MyMainActivity
import com.torbera.commons.ProgressDialog
import com.torbera.commons.R
import com.torbera.commons.Utils

/**
 * Show progress dialog during server verification.
 */
internal suspend fun verifyServerPurchaseCoroutine(
    progress: ProgressDialog,
    activity: MyMainActivity
) {
    try {
        progress.showDialog(
            title = Utils.getStringResource(R.string.verifying),
            message = Utils.getStringResource(R.string.verifying_purchase_please_wait),
        )
        // Suspends until the progress dialog is on screen; any exception is swallowed, so this
        // function still returns normally.
        progress.awaitShown(activity.supportFragmentManager, null)
    } catch (ex: Exception) {
        // Errors while showing the progress dialog are ignored
    }
}
