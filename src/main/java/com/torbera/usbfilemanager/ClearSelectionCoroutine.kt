package com.torbera.usbfilemanager

/**
 * Same steps as menuItemClickClearSelection: leave selection mode, empty the indices.
 */
fun FileManagerFragment.clearSelectionCoroutine() {
    viewModel.adapter?.setSelectionMode(false)
    viewModel.adapter?.selectedItems?.clear()
}
