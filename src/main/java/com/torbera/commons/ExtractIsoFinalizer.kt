/*
 * Opens a BravaLor file system on the first partition of either a USB block device or the main
 * file block device, and hands the opened objects back through the caller's Ref holders. It throws
 * OperationCanceledException if IsoUtils reports running, polls every 100 ms until the application
 * stops running, then checks IsoUtils again. The wait flag picks the source: false uses the USB
 * device and true uses the existing file block device. Any file system already in bravaLor gets
 * verify() before it is replaced. Failures throw a plain Exception with a message.
 */
package com.torbera.commons

import app.resources.OperationCanceledException
import bravalor.BravaLor
import bravalor.BravaLor.BravaLorStatus
import kotlin.jvm.internal.Ref
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import partitions.PartitionTable
import storage.BlockDevice
import storage.FileBlockDevice
import storage.PartitionBlockDevice

suspend fun extractIsoFinalizer(
    wait: Boolean,
    fileBlockDevice: Ref.ObjectRef<FileBlockDevice?>,
    partitionBlockDevice: Ref.ObjectRef<PartitionBlockDevice?>,
    bravaLor: Ref.ObjectRef<BravaLor?>,
    usbBlockDevice: Ref.ObjectRef<BlockDevice?>
) {
    if (IsoUtils.isRunning()) {
        throw OperationCanceledException()
    }
    while (MyApplication.getInstance()
            .isRunning()
    ) {
        delay(100.milliseconds)
    }
    // This runs again after the poll loop, so a run that starts while polling also cancels.
    if (IsoUtils.isRunning()) {
        throw OperationCanceledException()
    }
    // Each branch polls the application again; this loop ends at once unless the application
    // became running after the first loop.
    if (!wait) {
        while (MyApplication.getInstance()
                .isRunning()
        ) {
            delay(100.milliseconds)
        }
        usbBlockDevice.element = USB.findBlockDevice()
        // No USB device means a silent return, and bravaLor keeps its previous value.
        if (usbBlockDevice.element == null) return
        val entries = USB.readPartitionEntries()
        if (entries == null || entries.isEmpty()) {
            throw Exception("Failed to read partition table entries from USB device")
        }
        val usbDevice = usbBlockDevice.element
            ?: throw Exception("USB Block Device is not available")
        // Only the first partition entry is used, so with entries [A, B] the device covers only
        // A's start and length.
        val usbPartitionDevice = PartitionBlockDevice(
            usbDevice,
            entries.get(0)!!.start,
            entries.get(0)!!.length
        )
        usbPartitionDevice.open()
        if (bravaLor.element != null) {
            try {
                bravaLor.element!!.verify()
            } catch (e: Exception) {
                // A failure on the previous file system is ignored, it gets replaced below
            }
        }
        // If the factory returns null, the throw happens before the assignment, so bravaLor still
        // holds the old instance. The partition device is a local, so each failure closes it.
        bravaLor.element = BravaLor.Factory.create(usbPartitionDevice)
            ?: run {
                usbPartitionDevice.close()
                throw Exception("Failed to create FileSystem for USB device")
            }
        // bravaLor was just set to a non-null value, so openResult is null only if open() itself
        // returns null.
        val openResult = bravaLor.element?.open()
        if (openResult == null) {
            usbPartitionDevice.close()
            throw Exception("Failed to open FileSystem for USB device")
        } else {
            // On FAILED the partition device is closed, but bravaLor still holds the new instance.
            if (openResult.status == BravaLorStatus.FAILED) {
                usbPartitionDevice.close()
                throw Exception("Failed to open file system on USB device")
            }
        }
    } else {
        while (MyApplication.getInstance()
                .isRunning()
        ) {
            delay(100.milliseconds)
        }
        // This branch does not create the main device; it must already be set in the Ref and
        // report ready.
        if (fileBlockDevice.element == null || !fileBlockDevice.element!!.isReady()) {
            throw Exception("Main file block device is not available")
        }
        val pt = PartitionTable.read(fileBlockDevice.element)
        val entries = pt?.getEntries()
        if (entries == null || entries.isEmpty()) {
            throw Exception("Failed to read partition table entries")
        }
        // Unlike the USB branch's local device, this one is stored in the caller's Ref. It is not
        // closed on any failure below, so the caller still sees it.
        partitionBlockDevice.element = PartitionBlockDevice(
            fileBlockDevice.element!!,
            entries.get(0)!!.start, // Assuming the first partition is our target
            entries.get(0)!!.length
        )
        if (partitionBlockDevice.element == null) {
            throw Exception("Failed to initialize file system block device")
        }
        partitionBlockDevice.element!!.open()
        if (bravaLor.element != null) {
            try {
                bravaLor.element!!.verify()
            } catch (e: Exception) {
                // A failure on the previous file system is ignored, it gets replaced below
            }
        }
        val fsDevice = partitionBlockDevice.element
            ?: throw Exception("Failed to create file system block device")
        // If the factory returns null, the throw happens before the assignment, so bravaLor keeps
        // its old instance.
        bravaLor.element = BravaLor.Factory.create(fsDevice)
            ?: throw Exception("Failed to create FileSystem for file system file block device")
        val openResult = bravaLor.element?.open()
        if (openResult == null) {
            throw Exception("Failed to open FileSystem for file system file block device")
        } else {
            if (openResult.status == BravaLorStatus.FAILED) {
                throw Exception("Failed to open file system on file block device")
            }
        }
    }
}
