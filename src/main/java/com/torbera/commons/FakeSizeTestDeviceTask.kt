package com.torbera.commons

import android.app.Application
import java.io.File
import storage.BlockDeviceListener
import storage.FileBlockDevice

class FakeSizeTestDeviceTask(
    private val app: Application,
    private val maxSize: Long?,
    private val availableSize: Long,
    private val listener: BlockDeviceListener?,
) {
    suspend fun run() {
        val availableBytes = app.filesDir.freeSpace
        val defaultDeviceSize = 4294967296L
        // Capped by free space in filesDir less a 10 MiB reserve; e.g. maxSize null with 2 GiB
        // free gives 2 GiB - 10 MiB, with 8 GiB free the 4 GiB default.
        var deviceSize = maxSize ?: defaultDeviceSize
        deviceSize =
            if (deviceSize <= availableBytes) deviceSize else availableBytes - 10485760L
        // An existing image smaller than the wanted size is removed before it is recreated
        if (File(app.filesDir, "blockDevice").exists()
            && File(app.filesDir, "blockDevice").length() < deviceSize
        ) {
            File(app.filesDir, "blockDevice").deleteRecursively()
        }
        // An existing image at least deviceSize long is left in place.
        val blockDevice = FileBlockDevice.create(
            file = File(app.filesDir, "blockDevice"),
            maxSize = deviceSize,
            availableSize = availableSize,
            listener = listener
        )
        blockDevice.initialize()
        USB.setDevice(
            blockDevice = blockDevice
        )
    }
}
