/*
 * Copies a DMG image from a URI block device onto the attached USB block device in a launched
 * coroutine, while the calling coroutine polls every 100 ms until that job ends. The job and the
 * poller share the `wait` and `result` variables: the job stores its final state and clears
 * `wait`, and the poller reads them. IsoUtils.isRunning() returning true counts as a cancel
 * request, and the app-wide pause flag holds the poller in place. Once the job ends, the stream is
 * closed, cancel and pause are checked again, and the stored state is mapped to a
 * ConversionResult.
 */
package com.torbera.commons

import com.google.firebase.crashlytics.FirebaseCrashlytics
import dmg2img.Dmg2ImgState
import exceptions.NoDeviceException
import app.resources.OperationCanceledException
import bravalor.ConversionResult
import bravalor.BravaLorStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pd.y0_2
import storage.BlockWriteStream
import storage.UriBlockDevice

suspend fun startDmgWrite(device: UriBlockDevice,
    onProgress: (Map<String, Any>) -> Unit): ConversionResult<Unit> = try {
    var wait = true
    var result: Dmg2ImgState? = null

    IsoUtils.reset()

    // Without a USB block device the run stops before any stream is opened or any job is launched.
    val usbDevice = USB.getBlockDevice() ?: throw NoDeviceException()
    IsoUtils.cleanupUSBDevice(usbDevice)
    // 131072 bytes is a 128 KiB write buffer.
    val destination = BlockWriteStream(usbDevice, bufferSize = 131072)
    val copyJob = CoroutineScope(y0_2.c()).launch {
        try {
            result = copyDmgBlocks(device, destination, onProgress)
        } finally {
            // Clearing `wait` in finally ends the poll loop even when copyDmgBlocks throws;
            // `result` then stays null and is reported as FAILED.
            wait = false
        }
    }
    // Poll until the conversion job is done, aborting when a cancel was requested
    try {
        while (wait) {
            if (IsoUtils.isRunning()) {
                throw OperationCanceledException()
            }
            // While paused the loop only sleeps, so a cancel is not noticed until the pause ends.
            while (MyApplication.getInstance().paused) {
                delay(100)
            }
            delay(100)
        }
    } catch (e: Throwable) {
        // A cancel or a failed poll stops the copy and closes its stream before it is reported.
        copyJob.cancel()
        runCatching { destination.close() }
        throw e
    }
    try {
        // A failed close after the copy has finished is only printed and does not change the
        // returned status.
        destination.close()
    } catch (e: Exception) {
        e.printStackTrace()
    }
    // A cancel requested between the last poll and the end of the job is still reported as
    // CANCELED here.
    if (IsoUtils.isRunning()) {
        throw OperationCanceledException()
    }
    while (MyApplication.getInstance().paused) {
        delay(100)
    }
    // A null state means the job ended without storing a result. An Error state without an
    // exception message reports "Unknown error".
    when (val state = result) {
        null -> ConversionResult(BravaLorStatus.FAILED, errorMessage = "Conversion failed")
        is Dmg2ImgState.Error ->
            ConversionResult(BravaLorStatus.FAILED, errorMessage = state.exception?.message ?: "Unknown error")
        else -> ConversionResult(BravaLorStatus.SUCCESS)
    }
} catch (e: OperationCanceledException) {
    println("DMG conversion was canceled")
    ConversionResult(
        status = BravaLorStatus.CANCELED
    )
} catch (e: Exception) {
    e.printStackTrace()
    // Any other Exception is printed, recorded in Crashlytics and returned as FAILED with its
    // message.
    FirebaseCrashlytics.getInstance().recordException(e)
    ConversionResult(
        status = BravaLorStatus.FAILED,
        errorMessage = e.message
    )
}
