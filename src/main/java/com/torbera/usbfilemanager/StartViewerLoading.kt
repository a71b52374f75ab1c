package com.torbera.usbfilemanager

/**
 * Setting isLoading makes the viewer show its loading state.
 */
fun startViewerLoading(
    ioListFragment: FsViewerFragment
) {
    ioListFragment.viewModel.loadingState.value = true
}
