/*
 * Closes the current device through USB.closeDevice, passing false.
 */
package com.torbera.commons

suspend fun ejectBadNamedDevice() {
    // Only closes the device; unlike the error paths, posts no result.
    USB.closeDevice(false)
}
