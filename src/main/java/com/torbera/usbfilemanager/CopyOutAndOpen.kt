/*
 * Copies one file from the mounted USB file system into local storage and opens it with another
 * app. First the target file and its content URI are prepared. The file is opened through the view
 * model's worker and copied in chunks while the progress box updates, then both ends are closed.
 * Finally a chooser is launched, or the partial copy is deleted if the user cancelled. The
 * progress box's cancel callback and the copy loop share one cancel flag.
 */
package com.torbera.usbfilemanager

import android.content.Intent
import androidx.core.content.FileProvider
import app.filesystem.utils.MIB
import com.torbera.commons.MyApplication
import com.torbera.commons.MyMainActivity
import com.torbera.commons.ProgressListener
import com.torbera.commons.R
import com.torbera.commons.Utils
import bravalor.BravaLor
import bravalor.UsbFile
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import kotlin.time.Duration.Companion.milliseconds

/**
 * Copies the USB file into the given directory, then offers it to other apps through a chooser; if
 * it cannot be opened, shows an error dialog instead.
 */
suspend fun copyOutAndOpen(
    copyDir: File,
    usbFile: UsbFile,
    viewerFragment: FileScreen,
    progressBoxReceiver: ProgressListener
) {
    if (!copyDir.exists()) copyDir.mkdirs()
    val fileOnStorage = File(copyDir, usbFile.fileName)
    // An earlier copy with the same name is removed so the new copy starts empty.
    if (fileOnStorage.exists()) {
        fileOnStorage.deleteRecursively()
    }
    // Registers the copy for deletion when the JVM exits normally.
    fileOnStorage.deleteOnExit()
    // FileProvider throws unless the authority and the file's path match a provider configured for
    // this package.
    val uri = FileProvider.getUriForFile(
        MyApplication.getApplication(),
        MyMainActivity.currentActivity()!!.application.packageName + ".fileProvider",
        fileOnStorage
    )
    // Set by the progress box's cancel callback and checked once per chunk, so cancelling takes
    // effect after the current read.
    var cancelledProgressBox = false

    // With no worker set, res is null and the error branch below runs.
    val res = viewerFragment.viewModel.worker?.openFile(usbFile.path)

    if (res?.status == BravaLor.Status.SUCCESS && res.value != null) {
        // The progress box starts at 0 of 100, and its cancel callback is installed before any
        // byte is copied.
        progressBoxReceiver.update(
            Utils.getStringResource(R.string.open),
            Utils.getStringResource(R.string.please_wait),
            0F,
            100F,
            cancelled = { cancelledProgressBox = true }
        )
        val openedFile = res.value!!
        val outputStream = FileOutputStream(fileOnStorage)
        // The loop runs while total is below this size, so a file of size 0 skips the loop and
        // gives an empty copy that is still opened.
        val openedFileSize = openedFile.fileSize
        val copyBufferSize = MIB
        var copyBuffer: ByteArray
        var total = 0L
        // The copy and the USB file are closed also when a read throws or the copy is cancelled.
        try {
            while (total < openedFileSize && !cancelledProgressBox) {
                // Copying pauses while the app is paused, rechecked every 100 ms.
                while (MyApplication.getApplication().paused) {
                    delay(100.milliseconds)
                }
                // Chunks are at most 1 MiB, and the last is trimmed to what remains; a 2.5 MiB file
                // reads 1, 1, then 0.5 MiB.
                copyBuffer = ByteArray(minOf(copyBufferSize.toLong(), openedFileSize - total).toInt())
                val read = openedFile.pread(total, copyBuffer)
                // Only the bytes actually read are written, and the next read starts at the new total;
                // a failed read ends the copy.
                if (read > 0) {
                    outputStream.write(copyBuffer.copyOfRange(0, read))
                    total += read
                    // maxOf keeps the divisor at least 1. Example: 3 MiB copied of a 4 MiB file
                    // reports 75.
                    progressBoxReceiver.update(
                        percentFinished = (total.toFloat() / maxOf(1L, openedFileSize).toFloat()) * 100F
                    )
                } else break
            }
        } finally {
            outputStream.close()
            // NonCancellable lets closeFile finish its suspending work even when the coroutine has
            // been cancelled.
            withContext(NonCancellable) { viewerFragment.viewModel.worker?.closeFile(openedFile) }
        }
        val myIntent = Intent()
        myIntent.action = Intent.ACTION_VIEW
        // The MIME type comes from the local file's path, so the chooser offers apps for that
        // type.
        myIntent.setDataAndType(uri, Utils.mimeTypeFromPath(fileOnStorage.absolutePath))
        // Grants the chosen app read access to the content URI.
        myIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        // A cancelled copy is partial, so it is deleted rather than opened.
        if (!cancelledProgressBox) {
            // The !! throws if no activity is current once the copy ends.
            MyMainActivity.currentActivity()!!
                .startActivity(Intent.createChooser(myIntent, Utils.getStringResource(R.string.open)))
        } else {
            fileOnStorage.delete()
        }
    } else {
        // Reached when no worker is set, when the open fails, or when it succeeds with no value.
        Utils.showDialog(
            Utils.getStringResource(R.string.error),
            Utils.getStringResource(R.string.can_not_open_file) + "\n" + res?.message,
            Utils.getStringResource(R.string.ok)
        )
    }
}
