/*
 * Defines the common base for mountable file systems: subclasses supply the raw operations, and
 * the base builds copying and folder import on top of createFile, openFile, pwrite and closeFile.
 * Mounted instances are tracked in the shared mountedFileSystems set, and formatting is a
 * companion-level call that needs no mounted instance. Copies report through progressCallback,
 * read once per call, and every copy loop checks for coroutine cancellation between 1 MiB chunks.
 */
package bravalor

import android.app.Application
import app.filesystem.utils.MIB
import app.filesystem.utils.ProgressCallback
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import storage.BlockDevice

/**
 * A file system on a block device ([app.fat.FatOp], [app.ntfs.NtfsFileSystem],
 * `app.ext.ExtFileSystem`). [Factory.create] probes a device and builds one; [open] mounts it and
 * registers it in [mountedFileSystems]; [close] unmounts it. Paths are absolute on the volume.
 */
abstract class BravaLor {
    enum class FileSystemType { FAT, FAT12, FAT16, FAT32, EXFAT, NTFS, EXT, EXT2, EXT3, EXT4 }
    enum class BravaLorStatus { SUCCESS, FAILED, CANCELED }

    /** [BravaLorStatus] under its short name: `BravaLor.Status.SUCCESS` is `BravaLorStatus.SUCCESS`. */
    object Status {
        @JvmField val SUCCESS = BravaLorStatus.SUCCESS
        @JvmField val FAILED = BravaLorStatus.FAILED
        @JvmField val CANCELED = BravaLorStatus.CANCELED
    }

    abstract val fileSystemType: FileSystemType
    abstract val root: UsbFile

    /** The device the probe found this file system on. */
    var device: BlockDevice? = null
        /**
         * Only initialize sets it.
         */
        private set

    /** Where imports land when no target is given (the screen's current folder), and their listener. */
    var currentPath: String = "/"
    var progressCallback: ProgressCallback? = null

    open suspend fun initialize(device: BlockDevice) {
        this.device = device
    }

    suspend fun open(): ConversionResult<Unit> = openFs()
    abstract suspend fun openFs(): ConversionResult<Unit>
    abstract suspend fun closeFs(): ConversionResult<Unit>
    abstract suspend fun close()
    suspend fun release() = close()

    /** The device went away: drop the mount, its handles and the registration. */
    suspend fun prepare() {
        // Only closeFs runs; ExtFileSystem's closeFs also removes the instance from
        // mountedFileSystems.
        closeFs()
    }

    /** Pause / resume background workers while the app is in the background (none by default). */
    open fun pause() {}
    open fun resume() {}

    abstract suspend fun listFiles(path: String): ConversionResult<ArrayList<UsbFile>>
    suspend fun listPage(dir: String): ConversionResult<ArrayList<UsbFile>> = listFiles(dir)
    abstract suspend fun openFile(path: String): ConversionResult<UsbFile>
    /** The open file at [path], read as `.file`. */
    suspend fun convertPath(path: String): ConversionResult<UsbFile> = openFile(path)
    abstract suspend fun closeFile(file: UsbFile): ConversionResult<Unit>
    abstract suspend fun getFileInfo(path: String): ConversionResult<UsbFile>
    abstract suspend fun createFile(path: String, sizeBytes: Long): ConversionResult<Unit>
    abstract suspend fun createDir(path: String): ConversionResult<Unit>
    abstract suspend fun deleteFile(path: String): ConversionResult<Unit>
    abstract suspend fun deleteDir(path: String): ConversionResult<Unit>
    abstract suspend fun moveFile(oldPath: String, newPath: String): ConversionResult<Unit>
    abstract suspend fun moveDirectory(oldPath: String, newPath: String): ConversionResult<Unit>
    abstract suspend fun rename(oldName: String, newName: String): ConversionResult<Unit>
    abstract suspend fun isDirectory(path: String): Boolean
    abstract suspend fun isFile(path: String): Boolean
    /**
     * isFile is asked first; isDirectory runs only when that is false.
     */
    suspend fun exists(path: String): Boolean = isFile(path) || isDirectory(path)
    abstract suspend fun getVolumeName(): String
    abstract suspend fun setVolumeName(name: String): ConversionResult<Unit>
    abstract suspend fun getTotalSpace(): Long
    abstract suspend fun getFreeSpace(): Long

    /**
     * Copies the local file [path] into the folder [target] of this volume, replacing a file of the
     * same name. Reports bytes copied, then the result, then completion, to [progressCallback].
     */
    suspend fun copyFile(path: String, target: String = currentPath): ConversionResult<UsbFile> {
        // Read once, so a callback swapped mid-copy doesn't get this copy's events.
        val callback = progressCallback
        // The holder is passed to the success notifier; if writeFile throws, element is never set,
        // the completion notifier still runs and the exception leaves the method.
        val result = Ref.ObjectRef<ConversionResult<UsbFile>>()
        try {
            val src = File(path)
            result.element = writeFile(src, "$target/${src.name}") { CopyFileProgressNotifier(callback, it)() }
            // The success notifier runs only for SUCCESS; the completion notifier in finally runs
            // for every outcome, cancellation included.
            if (result.element.status == BravaLorStatus.SUCCESS) CopyFileSuccessNotifier(callback, result)()
        } finally {
            CopyFileCompleteNotifier(callback)()
        }
        return result.element
    }

    /** Imports the local file or folder [path] into [target]: a folder with its whole tree. */
    suspend fun importPath(path: String, target: String = currentPath): ConversionResult<Unit> {
        val src = File(path)
        // A plain file goes through copyFile; its UsbFile payload is dropped, and its status and
        // message are kept.
        if (!src.isDirectory) return copyFile(path, target).let { ConversionResult(it.status, message = it.message) }
        val prepared = prepareImport(path, target)
        if (prepared.status != BravaLorStatus.SUCCESS) return prepared
        // The sum of every file's size in the tree is the base that importFiles turns into
        // percentages.
        return importFiles(path, src.walk().filter { it.isFile }.sumOf { it.length() }, target)
    }

    /** Creates the folder [path] (a local folder) and all its sub-folders under [target]. */
    suspend fun prepareImport(path: String, target: String = currentPath): ConversionResult<Unit> {
        val src = File(path)
        // walkTopDown yields a folder before its children, so each parent is made before its
        // sub-folders. Example: with path "/sd/Photos" and target "/usb", the root gives
        // "/usb/Photos/", trimmed to "/usb/Photos", and "/sd/Photos/trip" gives
        // "/usb/Photos/trip".
        for (dir in src.walkTopDown().filter { it.isDirectory }) {
            val dest = "$target/${src.name}/${dir.relativeTo(src).invariantSeparatorsPath}".trimEnd('/')
            if (isDirectory(dest)) continue
            val made = createDir(dest)
            // The first failed createDir ends the walk, leaving folders already made in place.
            if (made.status != BravaLorStatus.SUCCESS) return made
        }
        return ConversionResult(BravaLorStatus.SUCCESS)
    }

    /**
     * Copies every file of the local folder [path] into `target/<folder name>/...` (folders made by
     * [prepareImport]); reports bytes done and the percentage of [totalSize], then done.
     */
    suspend fun importFiles(path: String, totalSize: Long, target: String = currentPath): ConversionResult<Unit> {
        val src = File(path)
        val callback = progressCallback
        var done = 0L
        try {
            for (file in src.walkTopDown().filter { it.isFile }) {
                // base is the byte total of earlier files, so progress counts across the whole
                // import.
                val base = done
                val res = writeFile(file, "$target/${src.name}/${file.relativeTo(src).invariantSeparatorsPath}") {
                    callback?.onBytes(base + it)
                    // maxOf(1) keeps an empty tree from dividing by zero. Example: totalSize 4
                    // MiB, base 1 MiB and 1 MiB of this file written give 2 MiB * 100 / 4 MiB =
                    // 50.
                    callback?.onPercent(((base + it) * 100 / maxOf(1L, totalSize)).toInt())
                }
                // Stops at the first failed file; files and folders already written stay, and
                // onDone still runs.
                if (res.status != BravaLorStatus.SUCCESS) return ConversionResult(res.status, message = res.message)
                // Advances by the local file length, which equals the bytes written after a full
                // successful copy.
                done += file.length()
            }
        } finally {
            callback?.onDone()
        }
        return ConversionResult(BravaLorStatus.SUCCESS)
    }

    /** Writes the local file [src] to [dest] in 1 MiB chunks, calling [onBytes] with the bytes so far. */
    private suspend fun writeFile(src: File, dest: String, onBytes: suspend (Long) -> Unit): ConversionResult<UsbFile> =
        withContext(Dispatchers.IO) {
            // An existing target is deleted first, and a failed delete ends the copy with that
            // status and message.
            if (isFile(dest)) deleteFile(dest).let { if (it.status != BravaLorStatus.SUCCESS) return@withContext ConversionResult(it.status, message = it.message) }
            // Created at the source length before any bytes are written.
            val created = createFile(dest, src.length())
            if (created.status != BravaLorStatus.SUCCESS) return@withContext ConversionResult(created.status, message = created.message)
            val opened = openFile(dest)
            // A failed open returns the openFile result itself.
            val file = opened.data ?: return@withContext opened
            try {
                FileInputStream(src).use { input ->
                    val buffer = ByteArray(MIB)
                    var offset = 0L
                    while (true) {
                        // Checked before each chunk, so cancellation throws here and the finally
                        // still closes the file.
                        currentCoroutineContext().ensureActive()
                        val n = input.read(buffer)
                        if (n <= 0) break
                        // A short write fails the copy; closeFile runs in finally before the
                        // result is returned.
                        if (file.pwrite(offset, buffer, 0, n) != n)
                            return@withContext ConversionResult<UsbFile>(BravaLorStatus.FAILED, message = "write failed: $dest")
                        offset += n
                        onBytes(offset)
                    }
                }
            } finally {
                closeFile(file)
            }
            // The returned UsbFile has already been passed to closeFile.
            ConversionResult(BravaLorStatus.SUCCESS, file)
        }

    /** Builds the file system found on a device (null when none is recognised); open() mounts it. */
    object Factory {
        suspend fun create(device: BlockDevice): BravaLor? = CreateFsCoroutine(device)()
    }

    companion object {
        /** Every mounted file system (FatOp and NtfsFileSystem add and remove themselves). */
        val mountedFileSystems: MutableSet<BravaLor> = ConcurrentHashMap.newKeySet()

        /**
         * Returns a copy, unlike openFileSystems, which hands out the live set.
         */
        fun getInstances(): List<BravaLor> = mountedFileSystems.toList()

        fun openFileSystems(): MutableSet<BravaLor> = mountedFileSystems

        /** The type being formatted, null while no format runs. */
        @Volatile var formatting: FileSystemType? = null
            private set

        fun setFormatting(type: FileSystemType?) {
            formatting = type
        }

        /**
         * Partitions and formats [device] as [fsType] ([doFormat]) within the time limit of
         * [FormatTimeoutCoroutine], marking the format as running meanwhile.
         */
        suspend fun format(
            application: Application, device: BlockDevice, fsType: FileSystemType?, clusterSize: Int, label: String,
            quick: Boolean, largeDisk: Boolean?, wipe: Boolean,
        ): ConversionResult<Unit?> {
            // A null type fails before the timed format starts.
            fsType ?: return ConversionResult(BravaLorStatus.FAILED, message = "no file system type")
            return FormatTimeoutCoroutine(fsType, device, clusterSize, label, quick, largeDisk, application, wipe)()
        }
    }
}
