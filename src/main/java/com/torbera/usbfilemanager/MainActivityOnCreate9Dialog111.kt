package com.torbera.usbfilemanager

import com.torbera.commons.USB
import storage.BlockDeviceWriter

/**
 * Suspends until USB.writeTo finishes with this writer, and its exceptions reach the caller.
 */
suspend fun MainActivityOnCreate9Dialog111(blockDeviceWriter: BlockDeviceWriter) {	USB.writeTo(blockDeviceWriter)
}
