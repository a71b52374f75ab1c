/*
 * A suspending MainActivity extension that only calls openCoinsDialog.
 */
package com.torbera.usbfilemanager

private suspend fun MainActivity.firstCoinsDialogCoroutine() {
    openCoinsDialog()
}
