package com.torbera.commons

import storage.BlockDeviceWriter

/**
 * Prepares the writer before registering it as USB's block device writer.
 */
suspend fun setAsBlockDevice(writer: BlockDeviceWriter) {
    writer.prepare()
    USB.setBlockDeviceWriter(writer = writer)
}
