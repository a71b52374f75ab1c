/*
 * Brings a path published for the file manager screen into the view model and the path field.
 */
package com.torbera.usbfilemanager

/**
 * Only a changed path reloads the list; an empty path always shows as "/".
 */
suspend fun FileManagerFragment.onPathChanged(newPath: String) {
    // The check runs before the empty path is rewritten, so an empty path arriving while "/" is
    // stored counts as a change and reloads.
    if (viewModel.path != newPath) {
        viewModel.path = newPath
        if (viewModel.path.isEmpty()) {
            viewModel.path = "/"
        }
        tvPath.setText(viewModel.path)
        reloadFiles()
    } else {
        if (viewModel.path.isEmpty()) {
            viewModel.path = "/"
        }
        tvPath.setText(viewModel.path)
    }
}
