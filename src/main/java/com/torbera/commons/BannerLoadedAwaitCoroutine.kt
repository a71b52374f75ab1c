/*
 * Suspends until AdsManager.bannerDeferred completes, yielding null when it is unset.
 */
package com.torbera.commons

private suspend fun bannerLoadedAwaitCoroutine() = AdsManager.bannerDeferred?.await()
