package com.torbera.usbfilemanager

/**
 * Setting isLoading makes the viewer show its loading state.
 */
fun markViewerLoading(
    ioListFragment: FsViewerFragment
) {
    ioListFragment.viewModel.loadingState.value = true
}
