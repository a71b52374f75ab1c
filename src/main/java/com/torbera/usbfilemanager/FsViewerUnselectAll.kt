/*
 * Turns off the adapter's selection mode and empties its selected indices.
 */
package com.torbera.usbfilemanager

/**
 * Same steps as deselectAll: leave the selection mode, then the indices.
 */
private suspend fun FsViewerFragment.unselectAll() {
    viewModel.adapter?.setSelectionMode(false)
    viewModel.adapter?.selectedItems?.clear()

}
