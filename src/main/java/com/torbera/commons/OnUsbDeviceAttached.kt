/*
 * Handles a USB attach broadcast by listing the devices again.
 */
package com.torbera.commons

suspend fun onUsbDeviceAttached() {
    // Same action as onUsbDeviceDetached: only refreshes the device list.
    USB.refreshDevices()
}
