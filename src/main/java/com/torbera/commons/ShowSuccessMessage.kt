/*
 * Schedules the review prompt on the current activity 200 ms later, returning without waiting.
 */
package com.torbera.commons

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ShowSuccessMessage : suspend () -> Unit {
    override suspend operator fun invoke() {
        MainScope().launch {
            delay(200)
            // Skips silently when no activity is current.
            val activity = MyMainActivity.currentActivity() ?: return@launch
            WriteReviewHelper.checkForReview(activity)
        }
    }
}
