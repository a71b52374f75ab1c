package com.torbera.commons

import java.io.IOException

/**
 * Closes the current device and posts a failure using the USB fail string with suffix Err (0).
 */
suspend fun setAsCurrentDeviceError() {
    USB.closeDevice(false)
    USB.postDeviceResult(USB.failure(IOException(Utils.getStringResource(R.string.test_usb_fail_msg) + " Err (0)")))
}
