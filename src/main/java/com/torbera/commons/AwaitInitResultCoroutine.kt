/*
 * Suspends until the given deferred is completed, then returns its Boolean result.
 */
package com.torbera.commons

import kotlinx.coroutines.CompletableDeferred

suspend fun awaitInitResultCoroutine(deferred: CompletableDeferred<Boolean>): Boolean {
    return deferred.await()
}
