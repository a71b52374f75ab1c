package com.torbera.usbfilemanager

class ResetToRootPath(
    private val fragment: FsViewerFragment
) {
    suspend operator fun invoke() {
        with(fragment) {
        viewModel.path = "/"
        // When there is no list, only the stored path is reset to root.
        viewModel.adapter?.path?.value = "/"
        }
    }
}
