/*
 * Opens a document Uri as a UriBlockDevice in read-only or read-write mode. When asked, it first
 * takes a persistable permission that matches the mode, so access can survive restarts.
 */
package com.torbera.commons

import android.content.Intent
import android.net.Uri
import storage.UriBlockDevice

/** The picked file opened read-only; [persist] keeps the access across restarts. */
fun Uri.toReadableBucket(persist: Boolean): UriBlockDevice = open("r", persist)

/** The picked file opened for reading and writing; [persist] keeps the access across restarts. */
fun Uri.toWriteableBucket(persist: Boolean): UriBlockDevice = open("rw", persist)

private fun Uri.open(mode: String, persist: Boolean): UriBlockDevice {
    val application = MyApplication.getApplication()
    // takePersistableUriPermission throws when the grant was not persistable. runCatching ignores
    // that, and the device is opened anyway.
    if (persist) runCatching {
        application.contentResolver.takePersistableUriPermission(
            this, Intent.FLAG_GRANT_READ_URI_PERMISSION or
                (if (mode == "rw") Intent.FLAG_GRANT_WRITE_URI_PERMISSION else 0)
        )
    }
    return UriBlockDevice(application, this, mode)
}
