/*
 * Deletes the file's exported copy from the target directory, then clears the shared pending flag.
 */
package com.torbera.usbfilemanager

import androidx.documentfile.provider.DocumentFile
import bravalor.UsbFile
import kotlin.jvm.internal.Ref

class ExportFileDeleter(
    private val target: Ref.ObjectRef<DocumentFile>,
    private val file: UsbFile,
    private val pending: Ref.BooleanRef,
) {
    suspend operator fun invoke() {
        // If no file has that name, findFile gives null and nothing is deleted, but the flag is
        // still cleared.
        target.element.findFile(file.fileName)?.delete()
        pending.element = false
    }
}
