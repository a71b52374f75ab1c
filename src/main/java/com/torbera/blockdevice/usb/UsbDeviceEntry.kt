/*
 * Finds matching interfaces and owns the connection to one of them. listDevices() keeps every
 * interface with mass-storage class, SCSI subclass and bulk-only protocol that has a bulk IN and a
 * bulk OUT endpoint. open() claims it and creates unit 0, which sends through connection,
 * inEndpoint and outEndpoint. close() closes the units before giving the interface back, after
 * which transfers find no connection.
 */
package com.torbera.blockdevice.usb

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.IOException
import storage.BlockDevice

/**
 * One USB mass-storage interface (class 8, SCSI transparent command set, bulk-only transport) of
 * an attached [usbDevice]. [open] (with the user's permission given) claims the interface; then
 * [blockDevices] holds its logical unit as a block device that speaks SCSI over the two bulk
 * endpoints.
 */
class UsbDeviceEntry private constructor(
    val usbDevice: UsbDevice,
    private val usbInterface: UsbInterface,
    internal val inEndpoint: UsbEndpoint,
    internal val outEndpoint: UsbEndpoint,
) {
    /**
     * Volatile because UsbBlockDevice.transport() reads it without this object's lock; null means
     * closed, which every transfer turns into an IOException.
     */
    @Volatile internal var connection: UsbDeviceConnection? = null
        private set
    @Volatile private var units: Map<Int, UsbBlockDevice>? = null

    /** Opens the device and claims its mass-storage interface; throws when the system refuses. */
    @Synchronized
    fun open(manager: UsbManager) {
        // A second open() while open changes nothing.
        if (connection != null) return
        val opened = manager.openDevice(usbDevice) ?: throw IOException("Can not open ${usbDevice.deviceName}")
        // force = true lets Android detach a kernel driver holding the interface; on refusal the
        // device is closed again so nothing stays open.
        if (!opened.claimInterface(usbInterface, true)) {
            opened.close()
            throw IOException("Can not claim the mass-storage interface of ${usbDevice.deviceName}")
        }
        connection = opened
        // Only logical unit 0 is offered; other LUNs are never queried.
        units = mapOf(0 to UsbBlockDevice(this, 0))
    }

    /** The logical units by number, null until [open]. */
    fun blockDevices(): Map<Int, BlockDevice>? = units

    /** Closes the units and gives the interface and the device back to the system. */
    @Synchronized
    fun close() {
        val opened = connection ?: return
        // Each unit's close() waits for its running transfer, so the connection is cleared and
        // closed only after in-flight commands finish.
        units?.values?.forEach { it.close() }
        connection = null
        opened.releaseInterface(usbInterface)
        opened.close()
    }

    companion object {
        private const val SUBCLASS_SCSI = 6
        private const val PROTOCOL_BULK_ONLY = 0x50

        /** The mass-storage interfaces of the attached devices, in device-name order. */
        fun listDevices(context: Context): List<UsbDeviceEntry> {
            val manager = context.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return emptyList()
            // One entry per matching interface: a device with two such interfaces gives two
            // entries, and a device with none gives nothing.
            return manager.deviceList.values.sortedBy { it.deviceName }.flatMap { device ->
                (0 until device.interfaceCount).map(device::getInterface).filter {
                    it.interfaceClass == UsbConstants.USB_CLASS_MASS_STORAGE &&
                        it.interfaceSubclass == SUBCLASS_SCSI && it.interfaceProtocol == PROTOCOL_BULK_ONLY
                }.mapNotNull { usbInterface ->
                    val bulk = (0 until usbInterface.endpointCount).map(usbInterface::getEndpoint)
                        .filter { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
                    val input = bulk.firstOrNull { it.direction == UsbConstants.USB_DIR_IN }
                    val output = bulk.firstOrNull { it.direction == UsbConstants.USB_DIR_OUT }
                    if (input != null && output != null) UsbDeviceEntry(device, usbInterface, input, output) else null
                }
            }
        }
    }
}
