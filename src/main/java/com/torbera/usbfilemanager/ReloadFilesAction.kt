/*
 * Wraps FsViewerFragment's reloadFiles call in a private suspending extension function.
 */
package com.torbera.usbfilemanager

private suspend fun FsViewerFragment.reloadFilesAction() {
    reloadFiles()
}
