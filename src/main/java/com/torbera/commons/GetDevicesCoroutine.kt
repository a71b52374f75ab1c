package com.torbera.commons

import android.content.Context
import com.torbera.blockdevice.usb.UsbDeviceEntry
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.withTimeoutOrNull
import xb.a0_2

suspend fun getDevices(context: Context): List<UsbDeviceEntry>? {
    USB.devicesLoading().set(true)
    try {
        try {
            val duration = 4_000.toDuration(DurationUnit.MILLISECONDS)
            // Gives null if fetchDevices runs past 4 seconds; a timeout does not reach the catch
            // below.
            return withTimeoutOrNull(duration) {
                fetchDevices(context)
            }
        } catch (t: Throwable) {
            // Any failure falls back to listing the devices directly
            USB.tag()
            val devices: List<UsbDeviceEntry> = a0_2.dz(UsbDeviceEntry.listDevices(context))
            return devices
        }
    } finally {
        // Runs on every exit path, so the loading flag is always cleared.
        USB.devicesLoading().set(false)
    }
}
