/*
 * Handles a USB detach broadcast by listing the devices again.
 */
package com.torbera.commons

suspend fun onUsbDeviceDetached() {
    // Same action as onUsbDeviceAttached: only refreshes the device list.
    USB.refreshDevices()
}
