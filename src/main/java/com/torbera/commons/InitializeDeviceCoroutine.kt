/*
 * Opens the selected USB device for the activity, then selects its first block device and hands it
 * to USB; always returns true.
 */
package com.torbera.commons

import android.hardware.usb.UsbManager
import com.torbera.blockdevice.usb.UsbDeviceEntry
import java.util.concurrent.atomic.AtomicReference
import storage.BlockDevice

suspend fun initializeDevice(
    activity: MyMainActivity,
    manager: UsbManager,
    selectedUsbDevice: AtomicReference<UsbDeviceEntry?>,
    selectedBlockDevice: AtomicReference<BlockDevice?>
): Boolean {
    USB.attachActivity(activity)
    USB.openUsbDevice(manager, selectedUsbDevice)
    // Stays null when no USB device is selected or it has no block devices.
    selectedBlockDevice.set(
        selectedUsbDevice.get()?.blockDevices()?.values?.firstOrNull()
    )
    USB.selectBlockDevice(selectedBlockDevice.get())
    return true
}
