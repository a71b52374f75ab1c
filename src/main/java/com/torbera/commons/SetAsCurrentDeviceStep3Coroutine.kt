package com.torbera.commons

suspend fun setAsCurrentDeviceStep3() {
    // Only closes the device; unlike the error paths, posts no result.
    USB.closeDevice(false)
}
