/*
 * Raises the viewer's loading flag, the same step as markViewerLoading.
 */
package com.torbera.usbfilemanager

/**
 * Setting isLoading makes the viewer show its loading state.
 */
fun startViewerLoading(
    viewerFragment: FsViewerFragment
) {
    viewerFragment.viewModel.loadingState.value = true
}
