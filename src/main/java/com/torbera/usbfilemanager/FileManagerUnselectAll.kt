/*
 * Ends multi-select on the file manager screen and drops every selected index.
 */
package com.torbera.usbfilemanager

/**
 * Same steps as deselectAll: leave selection mode, empty the indices.
 */
fun FileManagerFragment.unselectAll() {
    viewModel.adapter?.setSelectionMode(false)
    viewModel.adapter?.selectedItems?.clear()
}
