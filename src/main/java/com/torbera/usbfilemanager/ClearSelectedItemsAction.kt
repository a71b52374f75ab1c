package com.torbera.usbfilemanager

/**
 * Same steps as deselectAllAction: leave the selection mode, then the indices.
 */
private suspend fun FsViewerFragment.clearSelectedItemsAction() {
    viewModel.adapter?.setSelectionMode(false)
    viewModel.adapter?.selectedItems?.clear()

}
