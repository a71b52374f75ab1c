package app.billing

import com.torbera.commons.ProgressHost

/**
 * Suspends until the progress dialog has been dismissed.
 */
internal suspend fun verifyServerPurchaseFinalCoroutine(progress: ProgressHost) {
    progress.awaitDismiss()
}
