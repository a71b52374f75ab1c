package com.torbera.usbfilemanager

import bravalor.UsbFile

/**
 * Returns getSelectedFiles() as is, the same as selectedFilesLoaderAlt.
 */
fun FileManagerFragment.selectedFilesLoader(): List<UsbFile> {
    return getSelectedFiles()
}
