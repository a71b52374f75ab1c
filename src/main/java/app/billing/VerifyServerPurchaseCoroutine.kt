package app.billing

import com.torbera.commons.MyMainActivity
import com.torbera.commons.ProgressHost
import com.torbera.commons.R
import com.torbera.commons.Utils

/**
 * Show progress dialog during server verification.
 */
internal suspend fun verifyServerPurchaseCoroutine(
    progress: ProgressHost,
    activity: MyMainActivity
) {
    try {
        progress.show(
            title = Utils.instance.getStringResource(R.string.verifying),
            message = Utils.instance.getStringResource(R.string.verifying_purchase_please_wait),
        )
        // Suspends until the progress dialog yields a result; any exception is swallowed, so this
        // function still returns normally.
        progress.awaitResult(activity.supportFragmentManager, null)
    } catch (ex: Exception) {
        // Errors while showing the progress dialog are ignored
    }
}
