/*
 * Shared behaviour for the screens that browse a file system. Default members read the single
 * application-wide fragment state, build partition grid items, handle back presses and run
 * imports, while each screen supplies reloadFiles and showLoading. importInto is the main flow: it
 * marks the screen busy, shows the progress dialog and stages the picked content into a fresh
 * cache folder. It then points the file system at the shown folder with a progress callback, waits
 * for the import job, cleans up and relists. stageTree serves the staging step when the pick is a
 * folder.
 */
package com.torbera.usbfilemanager

import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.FragmentManager
import app.filesystem.utils.ProgressCallback
import bravalor.copyUriFileToFile
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import bravalor.BravaLor
import com.torbera.commons.BaseFragment
import com.torbera.commons.MyApplication
import com.torbera.commons.Utils
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import partitions.PartitionTable
import storage.BlockDevice
import storage.PartitionBlockDevice

/**
 * What the shared file handlers (export, open, import, the partition grid, the listing) need from
 * a file screen: the file-system viewer and the USB file manager both are one.
 */
interface FileScreen {
    /** The screens' state: one holder, the one whose loading flag the ads check before they show. */
    val viewModel: MyApplication.FragmentState get() = MyApplication.FragmentState.getFragmentState()

    /** Where the screen's dialogs go, null while it is not added. */
    val manager: FragmentManager? get() = (this as? BaseFragment)?.fragmentManagerOrNull()

    /** "1.2 MB/s" for [bytes] copied in [ms] milliseconds. */
    fun computeSpeed(bytes: Long, ms: Long): String? = Utils.formatBytesSiValue(bytes * 1000 / max(1L, ms)) + "/s"

    /** One partition-grid item an entry of [device]'s table: its volume name, type and space, or the table's data when unknown. */
    suspend fun partitionItems(device: BlockDevice, entries: List<PartitionTable.Entry>): List<Map<String, Any>> = withContext(Dispatchers.IO) {
        // Each entry is probed by building a file system over only its byte range, and every entry
        // yields an item even when that fails.
        entries.mapIndexed { i, e ->
            val fs = BravaLor.Factory.create(PartitionBlockDevice(device, e.offset, e.length))
            // A file system that exists but does not open is kept in fs for its type name only, so
            // open is null and the other fields come from the table.
            val open = fs?.takeIf { it.open().status == BravaLor.BravaLorStatus.SUCCESS }
            // Example: an unnamed second entry with no readable volume gets the partition_n text
            // formatted with 2, its table length as size and 0 free bytes.
            mapOf<String, Any>(
                "name" to (open?.getVolumeName() ?: e.name).ifEmpty { Utils.getFormattedString(R.string.partition_n, i + 1) },
                "type" to (fs?.fileSystemType?.name ?: Utils.getStringResource(R.string.unknown)),
                "volumeSize" to (open?.getTotalSpace() ?: e.length),
                "availableSpace" to (open?.getFreeSpace() ?: 0L),
                "offset" to e.offset, "length" to e.length,
            ).also { open?.close() }
        }
    }

    /** The back press of a file screen: busy keeps the user here; inside a folder, back goes to its parent. */
    fun backOrUp(): Boolean {
        // Returning false keeps the user on this screen, and true lets the back press leave it.
        if (viewModel.loadingState.value == true) return false
        // Going up needs a mounted file system, a chosen partition and a path below the root.
        if (viewModel.worker != null && viewModel.index >= 0 && viewModel.path != "/") {
            // Setting the adapter's path publishes the parent to its observers, which relist. For
            // example "/a/b" becomes "/a", and "/a" gives "" which becomes "/".
            viewModel.adapter?.path?.value = viewModel.path.substringBeforeLast('/').ifEmpty { "/" }
            return false
        }
        return true
    }

    /** Lists the shown folder again. */
    suspend fun reloadFiles()

    /** Marks the screen busy (a copy runs) or idle again. */
    fun showLoading(on: Boolean)

    /**
     * Imports into the shown folder of [fs] under the progress [title]: [stage] copies the picked
     * item to the local file or folder named [name], then [launch] starts the import job on it.
     * The progress dialog's cancel asks through [cancelDialog]; a confirmed cancel stops the copy
     * at its next chunk.
     */
    suspend fun importInto(
        fs: BravaLor, title: Int, name: String, cancelDialog: (Ref.BooleanRef) -> (suspend () -> Unit),
        stage: suspend (File) -> Unit, launch: suspend (String, Ref.BooleanRef) -> Job,
    ) {
        // Set by the cancel dialog when the user confirms, and read by the progress callback on
        // every report.
        val cancelled = Ref.BooleanRef()
        // Handed to launch as the job's own flag, starting true.
        val busy = Ref.BooleanRef().apply { element = true }
        val progress = viewModel.progressDialog
        // The staged copy sits in the cache's import folder, which is wiped before staging and
        // again in finally.
        val local = File(File(MyApplication.getApplication().cacheDir, "import"), name)
        showLoading(true)
        try {
            // Starts the dialog at 0 of 100 percent, with the cancel action built around
            // cancelled.
            progress.update(Utils.getStringResource(title), name, null, null, 0f, 100f, null, false, cancelDialog(cancelled))
            // Copying waits until the dialog is on screen, when the screen has a fragment manager.
            manager?.let { progress.awaitShown(it, null) }
            withContext(Dispatchers.IO) {
                // Clearing the folder first drops leftovers from an earlier import, so the size
                // below counts only this copy.
                local.parentFile?.deleteRecursively()
                local.parentFile?.mkdirs()
                stage(local)
            }
            // Total bytes of all staged files, at least 1 so the percent division never divides by
            // zero. For example, 0 bytes gives 1.
            val size = maxOf(1L, local.walk().filter { it.isFile }.sumOf { it.length() })
            // The import targets the folder shown on screen.
            fs.currentPath = viewModel.path
            fs.progressCallback = object : ProgressCallback {
                // Bytes become a percent of size, e.g. 512 of 2048 bytes gives 25.
                override suspend fun onProgress(bytes: Long) = onPercent((bytes * 100 / size).toInt())
                override suspend fun onPercent(percent: Int) {
                    // Throwing here is how a confirmed cancel stops the copy, at its next progress
                    // report.
                    if (cancelled.element) throw CancellationException()
                    progress.update(percentFinished = percent.toFloat())
                }
            }
            // Cleanup waits until the import job has finished.
            launch(local.path, busy).join()
        } catch (e: Exception) {
            // A failure in staging, in the dialog or in the join shows an error dialog, using the
            // unknown-error text when the exception has no message.
            Utils.showDialog(Utils.getStringResource(R.string.error), e.message ?: Utils.getStringResource(R.string.unknown_error), Utils.getStringResource(R.string.ok))
        } finally {
            // Detaching the callback keeps later operations on fs from reporting into this dialog
            // or this cancel flag.
            fs.progressCallback = null
            local.parentFile?.deleteRecursively()
            progress.dismiss()
            showLoading(false)
        }
        // Relists after success and failure alike, once the busy period is over.
        reloadFiles()
    }

    /** Copies the picked [folder] tree into the local [dir]; returns the bytes of its files. */
    suspend fun stageTree(folder: DocumentFile, dir: File): Long {
        // The directory is made first, so an empty picked folder still yields one.
        dir.mkdirs()
        var total = 0L
        for (child in folder.listFiles()) {
            // Children without a name are skipped.
            val local = File(dir, child.name ?: continue)
            // Folders recurse and add their subtree's bytes, and files add their copied length.
            // For example, a 3-byte file plus a subfolder holding a 5-byte file gives 8.
            total += if (child.isDirectory) stageTree(child, local) else {
                copyUriFileToFile(MyApplication.getApplication(), child.uri, local, null)
                local.length()
            }
        }
        return total
    }
}
