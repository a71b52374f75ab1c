/*
 * Resets the file manager's busy state: the loading flag and the list's selection.
 */
package com.torbera.usbfilemanager

/**
 * Ends loading and also exits selection mode, dropping every selected index.
 */
fun FileManagerFragment.endLoading() {
    viewModel.loadingState.value = false
    viewModel.adapter?.setSelectionMode(false)
    viewModel.adapter?.selectedItems?.clear()
}
