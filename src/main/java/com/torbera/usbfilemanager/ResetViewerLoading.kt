/*
 * Puts the viewer back to idle after a load, also leaving selection mode.
 */
package com.torbera.usbfilemanager

/**
 * Ends loading and empties the selection; with no adapter, only loading is cleared.
 */
fun resetViewerLoading(
    viewerFragment: FsViewerFragment
) {
    viewerFragment.viewModel.loadingState.value = false
    viewerFragment.viewModel.adapter?.setSelectionMode(false)
    viewerFragment.viewModel.adapter?.selectedItems?.clear()
}
