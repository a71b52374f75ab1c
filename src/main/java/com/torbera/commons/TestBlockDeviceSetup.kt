package com.torbera.commons

import android.app.Application
import androidx.documentfile.provider.DocumentFile
import bravalor.ConversionResult
import storage.BlockDeviceWriter
import storage.UriBlockDevice

suspend fun setupTestBlockDevice(
    result: ConversionResult<DocumentFile>,
    size: Long?,
    app: Application
) {
    val tmp = result.value() ?: return
    // Default size when none is given: 1024 * 1024 * 4096 bytes = 4 GiB.
    val ssize = size ?: (1024L * 1024L * 4096L)
    // An existing image at least ssize bytes long is reused as is; a shorter one is deleted,
    // created again and sized.
    if (tmp.findFile("blockDevice") != null) {
        if (tmp.findFile("blockDevice")!!.length() < ssize) {
            tmp.findFile("blockDevice")!!.delete()
            tmp.createFile("application/octet-stream", "blockDevice")
        }
        val file = tmp.findFile("blockDevice")!!
        try {
            val out = UriBlockDevice(
                app, file.uri,
                "rw"
            )
            if (out.size < ssize) out.setLength(ssize)
            val dev = BlockDeviceWriter(out)
            dev.initialize()
            USB.setBlockDevice(dev)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    } else {
        val f = tmp.createFile("application/octet-stream", "blockDevice") ?: return
        try {
            val out = UriBlockDevice(
                app, f.uri,
                "rw"
            )
            // The newly created file is sized here; any failure is printed and no block device
            // is set.
            out.setLength(ssize)
            val dev = BlockDeviceWriter(out)
            dev.initialize()
            USB.setBlockDevice(dev)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }
}
