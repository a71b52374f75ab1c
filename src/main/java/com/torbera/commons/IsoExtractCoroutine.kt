/*
 * Opens a BravaLor file system on the first partition of either a USB block device or a
 * file-backed block device. Results go back through the Ref holders, so the caller sees each
 * device and file system the moment it is assigned. The USB path gets the device and its partition
 * entries from USB and returns early. The file path reads a PartitionTable from fileBlockDev and
 * also keeps the partition view in fsBlockDev. Any failure throws a plain Exception, and the
 * holders keep whatever was assigned before it.
 */
package com.torbera.commons

import app.resources.OperationCanceledException
import bravalor.BravaLor
import kotlin.jvm.internal.Ref
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import partitions.PartitionTable
import storage.BlockDevice
import storage.FileBlockDevice
import storage.PartitionBlockDevice

suspend fun extractPartitions(
    useUsb: Boolean,
    fileBlockDev: Ref.ObjectRef<FileBlockDevice?>,
    fsBlockDev: Ref.ObjectRef<PartitionBlockDevice?>,
    bravaLor: Ref.ObjectRef<BravaLor?>,
    usbBlockDev: Ref.ObjectRef<BlockDevice?>
) {
    // A cancel request throws at once; otherwise this polls every 100 ms while the application is
    // paused.
    if (IsoUtils.isRunning()) throw OperationCanceledException()
    while (MyApplication.getInstance().paused) delay(100.milliseconds)
    
    // The USB branch never reads fileBlockDev and never assigns fsBlockDev.
    if (useUsb) {
        usbBlockDev.element = USB.getBlockDevice()
        // When no USB block device is found, this returns without an error and leaves bravaLor as it
        // was.
        if (usbBlockDev.element == null) return
        
        val entries = USB.readPartitionEntries()
        if (entries == null || entries.isEmpty()) {
            throw Exception("Failed to read partition table entries from USB device")
        }
        
        // Only entry 0 is used; its offset and size bound the view onto the USB device, so a
        // second partition is ignored.
        val blockDevice = PartitionBlockDevice(
            usbBlockDev.element!!,
            entries[0].offset(),
            entries[0].size()
        )
        // The partition view is initialized before the factory receives it.
        blockDevice.initialize()
        
        // Close any previously opened file system, ignoring failures
        try {
            bravaLor.element?.close()
        } catch (_: Exception) {
        }
        
        // The old file system is already closed here, so if create returns null, bravaLor still
        // refers to that closed instance.
        val usbFileSystem = BravaLor.Factory.create(blockDevice)
        if (usbFileSystem == null) {
            throw Exception("Failed to create FileSystem for USB device")
        }
        bravaLor.element = usbFileSystem
        
        // A null result and a FAILED status throw different messages; any other status counts as
        // opened.
        val usbOpenResult = bravaLor.element?.open()
        if (usbOpenResult == null) {
            throw Exception("Failed to open FileSystem for USB device")
        }
        if (usbOpenResult.status == BravaLor.Status.FAILED) {
            throw Exception("Failed to open file system on USB device")
        }
        return
    }
    
    val mainFileBlockDev = fileBlockDev.element
    // Availability is checked before the table read, so an unavailable file never reaches
    // PartitionTable.read.
    if (mainFileBlockDev == null || !mainFileBlockDev.isAvailable()) {
        throw Exception("Main file block device is not available")
    }
    
    val fileTable = PartitionTable.read(fileBlockDev.element)
    val fileEntries = fileTable?.entries
    // A table can be read and still have null or no entries, so both are checked.
    if (fileTable == null || fileEntries.isNullOrEmpty()) {
        throw Exception("Failed to read partition table entries")
    }
    
    // Unlike the USB branch, the partition view is stored in fsBlockDev for the caller.
    fsBlockDev.element = PartitionBlockDevice(
        fileBlockDev.element!!,
        fileEntries[0].offset(),
        fileEntries[0].size()
    )
    
    if (fsBlockDev.element == null) {
        throw Exception("Failed to initialize file system block device")
    }
    
    val fileSystemBlockDevice = fsBlockDev.element!!
    fileSystemBlockDevice.initialize()
    
    // Close any previously opened file system, ignoring failures
    try {
        bravaLor.element?.close()
    } catch (_: Exception) {
    }
    
    val createdBlockDevice = fsBlockDev.element
    if (createdBlockDevice == null) {
        throw Exception("Failed to create file system block device")
    }
    // Creation and opening mirror the USB branch, and the old instance is closed first here too.
    val fileFileSystem = BravaLor.Factory.create(createdBlockDevice)
    if (fileFileSystem == null) {
        throw Exception("Failed to create FileSystem for file system file block device")
    }
    bravaLor.element = fileFileSystem
    
    val fileSystemOpenResult = bravaLor.element?.open()
    if (fileSystemOpenResult == null) {
        throw Exception("Failed to open FileSystem for file system file block device")
    }
    if (fileSystemOpenResult.status == BravaLor.Status.FAILED) {
        throw Exception("Failed to open file system on file block device")
    }
}
