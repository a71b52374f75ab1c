package com.torbera.commons

import android.content.Context
import com.torbera.blockdevice.usb.UsbDeviceEntry
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** The attached mass-storage devices, listed away from the main thread. */
suspend fun fetchDevices(context: Context): List<UsbDeviceEntry> =
    withContext(Dispatchers.IO) { UsbDeviceEntry.listDevices(context) }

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
            return UsbDeviceEntry.listDevices(context).toList()
        }
    } finally {
        // Runs on every exit path, so the loading flag is always cleared.
        USB.devicesLoading().set(false)
    }
}
