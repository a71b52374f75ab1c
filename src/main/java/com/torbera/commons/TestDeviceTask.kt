/*
 * Builds a test block device backed by the file "blockDevice" in filesDir and installs it through
 * USB.setDevice. A smaller existing image is deleted first, and initialize runs before the device
 * is handed on.
 */
package com.torbera.commons

import android.app.Application
import java.io.File
import kotlin.math.min
import storage.BlockDeviceTest

class TestDeviceTask(
    private val app: Application,
    private val maxSize: Long?,
) {
    suspend fun run() {
        val availableBytes = app.filesDir.freeSpace
        val defaultDeviceSize = 4294967296L
        // Starts from maxSize or the 4 GiB default and is clipped to free space. For example, null
        // with 3 GiB free gives 3 GiB.
        var deviceSize = min(maxSize ?: defaultDeviceSize, availableBytes)
        deviceSize =
            if (deviceSize <= availableBytes) deviceSize else availableBytes - 10485760L

        if (File(
                app.filesDir,
                "blockDevice"
            ).let { it.exists() && it.length() < deviceSize }
        ) {
            File(
                app.filesDir,
                "blockDevice"
            ).deleteRecursively()
        }
        val blockDevice = BlockDeviceTest.create(
            File(
                app.filesDir,
                "blockDevice"
            ),
            deviceSize
        )
        blockDevice.initialize()
        USB.setDevice(blockDevice = blockDevice)
    }
}
