package com.torbera.usbfilemanager

/**
 * Same steps as deselectAllAction: clear the flag, then the indices.
 */
private suspend fun FsViewerFragment.clearSelectedItemsAction() {
    viewModel.adapter?.setSelectAll(false)
    viewModel.adapter?.selectedItems?.clear()

}
