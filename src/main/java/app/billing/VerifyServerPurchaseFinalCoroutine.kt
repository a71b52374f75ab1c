/*
 * Suspends only as long as the progress dialog's awaitDismiss call does.
 */
package app.billing

import com.torbera.commons.ProgressDialog

internal suspend fun verifyServerPurchaseFinalCoroutine(progress: ProgressDialog) {
    progress.awaitDismiss()
}
