package com.torbera.usbfilemanager

/**
 * Only raises the loading flag; the current selection is left untouched.
 */
fun FileManagerFragment.menuItemClickShowLoading() {
    viewModel.loadingState.value = true
}
