package com.torbera.usbfilemanager

class ResetToRootPath(
    private val fragment: FsViewerFragment
) {
    suspend operator fun invoke() {
        with(fragment) {
        model.setPath("/")
        // When browser is null, only the model path is reset to root.
        model.browser?.path?.value = "/"
        }
    }
}
