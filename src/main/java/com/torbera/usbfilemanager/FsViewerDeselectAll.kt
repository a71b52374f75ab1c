/*
 * Ends multi-select on the file-system viewer; the menu's select-all item calls it to toggle the
 * selection off.
 */
package com.torbera.usbfilemanager

/**
 * Leaves the selection mode, then the selected indices. Does nothing without an adapter.
 */
internal suspend fun FsViewerFragment.deselectAll() {
    viewModel.adapter?.setSelectionMode(false)

    viewModel.adapter?.selectedItems?.clear()

}
