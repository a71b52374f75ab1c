/*
 * Suspending function that only closes the given writer, writing nothing to it.
 */
package com.torbera.usbfilemanager

import storage.BlockDeviceWriter

suspend fun discardImage(blockDeviceWriter: BlockDeviceWriter) {	blockDeviceWriter.close()
}
