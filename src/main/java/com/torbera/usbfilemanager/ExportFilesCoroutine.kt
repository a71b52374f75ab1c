/*
 * Exports a set of UsbFile entries into a DocumentFile tree, recreating each entry's parent
 * folders under the target and copying file contents in chunks while reporting progress to the
 * given fragment. The fragment is driven through one of two update calls, depending on whether it
 * is a ProgressDialog or a ProgressListener; any other fragment type gets no progress.
 * Cancellation is shared through a boolean reference that the cancel callbacks receive and that
 * the loops check per file and per chunk. An app-wide paused flag halts work between chunks and
 * between files, and handled entries are added to the caller's exportedFiles set.
 */
package com.torbera.usbfilemanager

import android.app.Application
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import app.filesystem.utils.MIB
import com.torbera.commons.MyApplication
import com.torbera.commons.ProgressDialog
import com.torbera.commons.ProgressListener
import com.torbera.commons.R
import com.torbera.commons.Utils
import bravalor.UsbFile
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min
import kotlin.time.Duration.Companion.milliseconds

/**
 * The fragment must be a ProgressDialog or a ProgressListener to show progress. owner supplies the
 * fragment manager, the worker that opens source files and the speed calculation.
 */
class ExportFilesCoroutine(
    private val fragment: Fragment,
    private val selectedFiles: Set<UsbFile>,
    private val owner: FileScreen,
    private val targetDir: DocumentFile,
    private val exportedFiles: MutableSet<UsbFile>,
    private val application: Application
) {
    /**
     * Processes selectedFiles one at a time in their iteration order, suspending while a replace
     * dialog is open or the app is paused. It returns early on cancel, or when a parent directory
     * can neither be found nor created; entries handled before that stay in exportedFiles.
     */
    suspend fun run() {
        // Passed by reference to the cancel callbacks, so a change made from the dialog is seen by
        // the loops at their next check.
        val cancelFlag = Ref.BooleanRef()
        val title = Utils.getStringResource(
            if (selectedFiles.count() > 1) R.string.exporting_files else R.string.exporting_file)
        when (fragment) {
            is ProgressDialog -> {
                // Sets the title, an empty label, an item count of 0 out of the selected count, a
                // byte progress of 0 out of 100, and the cancel callback.
                fragment.update(
                    title,
                    "",
                    0f,
                    selectedFiles.count().toFloat(),
                    0f,
                    100f,
                    null,
                    false,
                    { showCancelExportDialog(cancelFlag) }
                )
            }

            is ProgressListener -> {
                fragment.update(
                    title,
                    "",
                    0f,
                    selectedFiles.count().toFloat(),
                    0f,
                    100f,
                    null,
                    false,
                    { showListenerCancelExportDialog(cancelFlag) }
                )
            }
        }
        if (fragment is ProgressDialog) {
            // Only the dialog form waits until it is displayed, and only when owner has a fragment
            // manager; otherwise the export starts at once.
            owner.manager?.let { fragment.awaitShown(it, null) }
        }
        var counter = 0
        for (file in selectedFiles) {
            counter++
            when (fragment) {
                is ProgressDialog -> {
                    // Shows the current file name and its 1-based position, and resets byte
                    // progress to 0 for the new file.
                    fragment.update(
                        null,
                        file.fileName,
                        min(counter.toFloat(), selectedFiles.count().toFloat()),
                        null,
                        0f,
                        null,
                        null,
                        false,
                        null
                    )
                }

                is ProgressListener -> {
                    fragment.update(
                        null,
                        file.fileName,
                        min(counter.toFloat(), selectedFiles.count().toFloat()),
                        null,
                        0f,
                        null,
                        null,
                        false,
                        null
                    )
                }
            }
            // This check comes after the label update, so a cancel made during the previous file
            // stops the loop before any work is done on this one.
            if (cancelFlag.element) {
                break
            }
            // Every segment but the last names a parent folder. For example, "/docs/img/a.txt"
            // gives docs, img and a.txt, so docs and img are looked up or created under targetDir,
            // and a.txt is handled inside img.
            val pathSegments = file.path.split("/").filter { it.isNotEmpty() }
            var currentDir = targetDir
            if (pathSegments.size > 1) {
                for (i in 0..<pathSegments.size - 1) {
                    // An existing directory with the same name is reused. If none exists and
                    // createDirectory returns null, run returns and the remaining files are not
                    // exported.
                    currentDir = currentDir.listFiles().firstOrNull { docFile: DocumentFile ->
                        docFile.name == pathSegments[i] && docFile.isDirectory
                    } ?: currentDir.createDirectory(pathSegments[i]) ?: return
                }
            }
            // A directory entry is only created if missing. Its contents are not copied here, and
            // it is always recorded in exportedFiles.
            if (file.isDir) {
                val existingDir = currentDir.listFiles().firstOrNull { docFile: DocumentFile ->
                    docFile.name == file.fileName && docFile.isDirectory
                }
                if (existingDir == null) {
                    currentDir.createDirectory(file.fileName)
                }
                exportedFiles.add(file)
            } else {
                val skip = Ref.BooleanRef()
                val waitUserAsk = Ref.BooleanRef()
                // Only a regular file with the same name counts as a conflict; a directory with
                // that name does not open the dialog.
                val existingFile = currentDir.listFiles().firstOrNull { docFile ->
                    docFile.name == file.fileName && docFile.isFile
                }
                if (existingFile != null) {
                    waitUserAsk.element = true
                    // The OK callback gives ExportFileDeleter the current folder, the file and
                    // waitUserAsk. The skip callback passes waitUserAsk and skip to
                    // skipExistingFile.
                    Utils.showDialog(Utils.getStringResource(R.string.warning),
                        file.fileName + "\n" + Utils.getStringResource(R.string.file_already_exist_replace_it),
                        Utils.getStringResource(R.string.ok),
                        Utils.getStringResource(R.string.skip),
                        { ExportFileDeleter(Ref.ObjectRef<DocumentFile>().apply { element = currentDir }, file, waitUserAsk)() },
                        { skipExistingFile(waitUserAsk, skip) }
                    )
                }
                // Wait until the user answers the replace dialog
                while (waitUserAsk.element) {
                    // This loop ends only when a dialog callback clears waitUserAsk. With no
                    // conflict the flag stays false and there is no wait.
                    delay(100.milliseconds)
                }
                // A skipped file never reaches createFile, so the existing target is left
                // untouched; a replaced one was deleted by ExportFileDeleter.
                if (skip.element) {
                    continue
                }
                // If createFile returns null, the file is neither copied nor recorded, and the
                // loop moves on.
                val targetFile = currentDir.createFile(
                    Utils.mimeTypeFromPath(file.fileName), file.fileName
                )
                if (targetFile != null) {
                    // The output stream is opened only after the source resolves. If either one is
                    // missing, the entry is left out of exportedFiles.
                    val fs = owner.viewModel.worker?.convertPath(file.path)?.file
                    val os = if (fs != null) application.contentResolver.openOutputStream(targetFile.uri) else null
                    if (fs != null && os != null) {
                        val fileSize = file.fileSize
                        var offset = 0L
                        var lastReportTime = System.currentTimeMillis()
                        var lastReportOffset = 0L
                        // The stream is closed also when a read or write throws or the copy is cancelled.
                        try {
                            while (offset < fileSize && !cancelFlag.element) {
                                // Before each chunk, the copy waits while MyApplication reports
                                // paused.
                                while (MyApplication.getApplication().paused) {
                                    delay(100.milliseconds)
                                }
                                // Each chunk is at most MIB bytes and never reads past the end.
                                // For example, a 2.5 MiB file is read as 1 MiB, 1 MiB, then 0.5
                                // MiB.
                                val buffer = ByteArray(min(MIB.toLong(), fileSize - offset).toInt())
                                val read = fs.pread(offset, buffer)
                                // A read of zero or less ends the copy for this file.
                                if (read > 0) {
                                    os.write(buffer, 0, read)
                                    offset += read
                                    val now = System.currentTimeMillis()
                                    // Progress is sent at most about every 500 ms. The speed is
                                    // computed from the bytes written and the milliseconds elapsed
                                    // since the last report.
                                    if (now - lastReportTime >= 500) {
                                        val speed = owner.computeSpeed(
                                            offset - lastReportOffset, now - lastReportTime
                                        )
                                        // Percent of this file copied so far; for example, 3 MiB
                                        // of 4 MiB gives 75. max keeps the divisor at least 1.
                                        val progress = (offset.toFloat() * 100) / max(1L, fileSize)
                                        when (fragment) {
                                            is ProgressDialog -> {
                                                fragment.update(
                                                    null, null, null, null, progress, null, speed, false, null
                                                )
                                            }

                                            is ProgressListener -> {
                                                fragment.update(
                                                    null, null, null, null, progress, null, speed, false, null
                                                )
                                            }
                                        }
                                        lastReportOffset = offset
                                        lastReportTime = now
                                    }
                                } else {
                                    break
                                }
                            }
                            os.flush()
                        } finally {
                            os.close()
                        }
                        // The source is closed after the output stream, both when the copy
                        // finishes and when it is cancelled.
                        file.close()
                        while (MyApplication.getApplication().paused) delay(100.milliseconds)
                        // On cancel the partly written target is deleted. Otherwise the file is
                        // recorded in exportedFiles.
                        if (cancelFlag.element) {
                            targetFile.delete()
                        } else {
                            exportedFiles.add(file)
                        }
                    }
                }
            }
            // A cancel made during a chunk copy ends the whole run here, after the partly written
            // target has been deleted.
            if (cancelFlag.element) {
                return
            }
            // Work also holds between files while the app reports paused.
            while (MyApplication.getApplication().paused) {
                delay(100.milliseconds)
            }
        }
    }
}
