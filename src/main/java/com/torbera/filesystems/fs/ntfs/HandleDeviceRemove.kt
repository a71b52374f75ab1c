package com.torbera.filesystems.fs.ntfs

internal suspend fun Ntfs.handleDeviceRemove() {
    // Removal only stops the server. Nothing is unmounted or closed here.
    stopServer()
}
