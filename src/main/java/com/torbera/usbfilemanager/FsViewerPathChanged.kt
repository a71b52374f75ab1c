/*
 * Points the file viewer at a path, shows it in the path label and reloads the list.
 */
package com.torbera.usbfilemanager

suspend fun FsViewerFragment.onPathChanged(newPath: String) {
    // Reload only when the path changed; an empty path becomes root.
    if (viewModel.path != newPath) {
        viewModel.path = newPath
        // Example: stored path "/" and newPath "" differ, so root is stored again and reloaded.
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
