/*
 * Suspending function that only passes the given writer to USB.writeTo and returns afterwards.
 */
package com.torbera.usbfilemanager

import com.torbera.commons.USB
import storage.BlockDeviceWriter

suspend fun makeCurrentDevice(blockDeviceWriter: BlockDeviceWriter) {	USB.writeTo(blockDeviceWriter)
}
