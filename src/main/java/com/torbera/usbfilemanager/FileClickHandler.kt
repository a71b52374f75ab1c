/*
 * Adapts the viewer fragment's file-click handler to a suspend (FsFile) -> Unit value, such as the
 * click callback FileListAdapter launches for each tap.
 */
package com.torbera.usbfilemanager

import bravalor.FsFile

// Suspending reference to FsViewerFragment.onFileClick.
internal class FileClickHandler(private val receiver: FsViewerFragment) : suspend (FsFile) -> Unit {
    /**
     * Each call runs onFileClick on the fragment given at construction.
     */
    override suspend fun invoke(file: FsFile) {
        receiver.onFileClick(file)
    }
}
