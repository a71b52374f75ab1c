package com.torbera.usbfilemanager

/**
 * Clears the select-all flag, then the selected indices. Does nothing without an adapter.
 */
private suspend fun FsViewerFragment.deselectAllAction() {
    viewModel.adapter?.setSelectAll(false)

    viewModel.adapter?.selectedItems?.clear()

}
