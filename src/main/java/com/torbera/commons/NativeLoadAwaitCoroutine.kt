/*
 * Suspends until AdsManager.nativeDeferred completes, yielding null when it is unset.
 */
package com.torbera.commons

private suspend fun nativeLoadAwaitCoroutine() = AdsManager.nativeDeferred?.await()
