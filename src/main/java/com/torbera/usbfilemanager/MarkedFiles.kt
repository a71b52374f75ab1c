/*
 * Gives the file manager's current selection as a list of USB files.
 */
package com.torbera.usbfilemanager

import bravalor.UsbFile

/**
 * Returns getSelectedFiles() as is, the same as checkedFiles.
 */
fun FileManagerFragment.markedFiles(): List<UsbFile> {
    return getSelectedFiles()
}
