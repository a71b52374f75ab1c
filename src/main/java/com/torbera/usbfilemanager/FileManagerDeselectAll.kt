/*
 * Leaves selection mode and empties the checked positions of the file list.
 */
package com.torbera.usbfilemanager

/**
 * Same selection reset as endLoading, but the loading flag is untouched.
 */
fun FileManagerFragment.deselectAll() {
    viewModel.adapter?.setSelectionMode(false)
    viewModel.adapter?.selectedItems?.clear()
}
