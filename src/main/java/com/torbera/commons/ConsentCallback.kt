/*
 * Turns the consent update callback into a Boolean on a shared deferred: true when the update
 * succeeds, false when it fails, so a coroutine can await the outcome.
 */
package com.torbera.commons

import com.appodeal.consent.ConsentInfoUpdateCallback
import com.appodeal.consent.ConsentManagerError
import kotlinx.coroutines.CompletableDeferred

class ConsentCallback(
    private val deferred: CompletableDeferred<Boolean>,
) : ConsentInfoUpdateCallback {
    override fun onUpdated() {
        deferred.complete(true)
    }

    /**
     * A failure becomes a plain false rather than an exception, so whoever awaits the deferred
     * never sees an error.
     */
    override fun onFailed(error: ConsentManagerError) {
        deferred.complete(false)
    }
}
