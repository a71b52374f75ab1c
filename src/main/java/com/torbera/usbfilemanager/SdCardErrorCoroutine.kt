package com.torbera.usbfilemanager

import com.torbera.commons.AppContextHolder
import com.torbera.commons.R
import com.torbera.commons.ToastUtils

fun MainActivity.sdCardErrorCoroutine() {
    // The localized message gets a fixed, untranslated error code suffix appended.
    ToastUtils.showToast(
        AppContextHolder.instance.getStringResource(R.string.failed_to_detect_sdcard) + ": error 0x2"
    )
}
