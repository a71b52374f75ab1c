/*
 * Exposes the file manager's checked rows; with no adapter the list is empty.
 */
package com.torbera.usbfilemanager

import bravalor.UsbFile

/**
 * Returns getSelectedFiles() as is, the same as markedFiles.
 */
fun FileManagerFragment.checkedFiles(): List<UsbFile> {
    return getSelectedFiles()
}
