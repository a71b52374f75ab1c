/*
 * Closes the current device and posts a failed result whose IOException message describes the
 * given code.
 */
package com.torbera.commons

import java.io.IOException

suspend fun setAsCurrentDeviceErrorCode(code: Int) {
    USB.closeDevice(false)
    // Codes -1 and -2 get fixed texts, -3 to -5 reuse the USB fail string with suffixes Err (1) to
    // (3), others read Unknown.
    USB.postDeviceResult(USB.failure(IOException("Failed to read/write block device : ${
        when (code) {
            -1 -> { "Null block device" }
            -2 -> { "Very small device" }
            -3 -> { Utils.getStringResource(R.string.test_usb_fail_msg) + " Err (1)" }
            -4 -> { Utils.getStringResource(R.string.test_usb_fail_msg) + " Err (2)" }
            -5 -> { Utils.getStringResource(R.string.test_usb_fail_msg) + " Err (3)" }
            else -> { "Unknown" }
        }
    }")))
}
