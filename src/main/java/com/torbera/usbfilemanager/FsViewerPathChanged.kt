package com.torbera.usbfilemanager

suspend fun FsViewerFragment.onPathChanged(it: String) {
    // Reload only when the path changed; an empty path becomes root.
    if (viewModel.path != it) {
        viewModel.path = it
        if (viewModel.path.isEmpty()) {
            viewModel.path = "/"
        }
        tvPath.text = viewModel.path
        reloadFiles()
    } else {
        if (viewModel.path.isEmpty()) {
            viewModel.path = "/"
        }
        tvPath.text = viewModel.path
    }
}
