package com.torbera.usbfilemanager

import bravalor.UsbFile

/**
 * Returns getSelectedFiles() as is, the same as selectedFilesLoader.
 */
fun FileManagerFragment.selectedFilesLoaderAlt(): List<UsbFile> {
    return getSelectedFiles()
}
