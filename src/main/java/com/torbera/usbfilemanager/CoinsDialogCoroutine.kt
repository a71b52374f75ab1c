/*
 * Suspending wrapper that runs the activity's openCoinsDialog from a coroutine.
 */
package com.torbera.usbfilemanager

suspend fun MainActivity.coinsDialogCoroutine() {
    openCoinsDialog()
}
