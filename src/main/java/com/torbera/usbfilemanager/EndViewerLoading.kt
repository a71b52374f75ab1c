package com.torbera.usbfilemanager

/**
 * Ends loading and empties the selection; with no adapter, only loading is cleared.
 */
fun endViewerLoading(
    ioListFragment: FsViewerFragment
) {
    ioListFragment.viewModel.loadingState.value = false
    ioListFragment.viewModel.adapter?.setSelectionMode(false)
    ioListFragment.viewModel.adapter?.selectedItems?.clear()
}
