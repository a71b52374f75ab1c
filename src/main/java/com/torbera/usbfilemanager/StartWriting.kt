/*
 * Runs a single write on the given block device writer, from a suspend function.
 */
package com.torbera.usbfilemanager

import storage.BlockDeviceWriter

internal suspend fun startWriting(blockDevice: BlockDeviceWriter) {
    blockDevice.write()
}
