/*
 * Turns on the file manager's loading flag.
 */
package com.torbera.usbfilemanager

/**
 * Only raises the loading flag; the current selection is left untouched.
 */
fun FileManagerFragment.startLoading() {
    viewModel.loadingState.value = true
}
