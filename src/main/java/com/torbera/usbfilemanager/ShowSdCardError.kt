/*
 * Shows a toast saying the SD card could not be detected.
 */
package com.torbera.usbfilemanager

import com.torbera.commons.R
import com.torbera.commons.ToastUtils
import com.torbera.commons.Utils

/**
 * Reached when detect is tapped without stored root access.
 */
fun MainActivity.showSdCardError() {
    // The localized message gets a fixed, untranslated error code suffix appended.
    ToastUtils.showToast(
        Utils.getStringResource(R.string.failed_to_detect_sdcard) + ": error 0x2"
    )
}
