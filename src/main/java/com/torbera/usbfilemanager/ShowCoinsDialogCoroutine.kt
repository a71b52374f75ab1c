/*
 * Suspending wrapper around openCoinsDialog, with the same body as coinsDialogCoroutine.
 */
package com.torbera.usbfilemanager

suspend fun MainActivity.showCoinsDialogCoroutine() {
    openCoinsDialog()
}
