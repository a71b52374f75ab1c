package com.torbera.usbfilemanager

/**
 * Same selection reset as menuItemClickHideLoading, but the loading flag is untouched.
 */
fun FileManagerFragment.menuItemClickClearSelection() {
    viewModel.adapter?.setSelectionMode(false)
    viewModel.adapter?.selectedItems?.clear()
}
