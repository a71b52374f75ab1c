/*
 * Mounts an ext2/3/4 volume from a block device and serves the shared BravaLor file operations by
 * calling the native Ext bridge on the IO dispatcher. openFs attaches and mounts, sets the open
 * and mounted flags and registers this object in mountedFileSystems; closeFs reverses all three.
 * Writing operations go through op, which refuses them while unmounted and turns a false result or
 * an exception into FAILED. Creating files, folders and move targets first builds missing parent
 * folders by recursion through createDir.
 */
package app.ext

import bravalor.BravaLor
import bravalor.BravaLor.BravaLorStatus
import bravalor.BravaLor.FileSystemType
import bravalor.ConversionResult
import bravalor.UsbFile
import com.torbera.filesystems.fs.ext.Ext
import com.torbera.filesystems.fs.ext.ExtFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import storage.BlockDevice
import kotlin.time.Duration.Companion.milliseconds

/** An ext2/3/4 superblock: magic 0xEF53 at byte 56 of the superblock, which starts at byte 1024. */
fun isExt(device: BlockDevice): Boolean {
    // Reads 512 bytes starting at byte 1024, so index 56 is the magic's offset inside the
    // superblock; the value is stored low byte first, hence 0x53 then 0xEF.
    val sector = ByteArray(512)
    if (device.read(1024, sector, 0, sector.size) != sector.size) return false
    return sector[56] == 0x53.toByte() && sector[57] == 0xEF.toByte()
}

/** The ext2/3/4 volume on [blockDevice], through [Ext], on the pattern of FatOp. */
class ExtFileSystem(private val blockDevice: BlockDevice, override val fileSystemType: FileSystemType) : BravaLor() {
    @Volatile
    private var open = false
    @Volatile
    private var mounted = false

    override val root: UsbFile
        get() = ExtFile("/", true, "/", 0, 0, 0)

    /** "a//b" and "a" become "/a/b" and "/a", as in FatOp. */
    private fun clean(path: String) = "/$path".replace(Regex("/{1,9}/"), "/")

    /** Runs [block] on the IO dispatcher when mounted; false becomes FAILED with [failure]. */
    private suspend fun op(failure: String, block: suspend () -> Boolean): ConversionResult<Unit> =
        withContext(Dispatchers.IO) {
            try {
                // The mounted check runs inside the IO context and before block, so an unmounted
                // volume never reaches Ext.
                when {
                    !mounted -> ConversionResult(BravaLorStatus.FAILED, errorMessage = "not mounted")
                    block() -> ConversionResult(BravaLorStatus.SUCCESS)
                    else -> ConversionResult(BravaLorStatus.FAILED, errorMessage = failure)
                }
            } catch (e: Exception) {
                // Any exception, including one thrown by block, becomes FAILED with the
                // exception's message, which may be null.
                ConversionResult(BravaLorStatus.FAILED, errorMessage = e.message)
            }
        }

    /** Creates the missing ancestors of [p] first; their results are not checked, as in FatOp. */
    private suspend fun makeParents(p: String) {
        // For "/a/b/c" the parent is "/a/b"; createDir on it recurses through makeParents up to
        // "/a", whose parent is the empty string and ends the chain.
        val parentDir = p.substringBeforeLast("/")
        if (parentDir.isNotEmpty() && parentDir != "/" && !isDirectory(parentDir)) createDir(parentDir)
    }

    override suspend fun openFs(): ConversionResult<Unit> = withContext(Dispatchers.IO) {
        try {
            var error = ""
            // Up to three tries of device init and mount, closing and waiting after a failed mount.
            for (tryCount in 0 until 3) {
                // A failed attach skips straight to the next try, with no close or delay, and
                // leaves error unchanged; if every try fails this way the result says "unknown
                // error".
                open = Ext.attachDevice(blockDevice)
                if (!open) continue
                mounted = Ext.mount()
                if (mounted) {
                    mountedFileSystems.add(this@ExtFileSystem)
                    return@withContext ConversionResult(BravaLorStatus.SUCCESS)
                }
                error = "mount failed"
                // closeFs unmounts and clears both flags and the registration before the next
                // attach.
                closeFs()
                delay(500.milliseconds)
            }
            ConversionResult(BravaLorStatus.FAILED, errorMessage = error.ifEmpty { "unknown error" })
        } catch (e: Exception) {
            ConversionResult(BravaLorStatus.FAILED, errorMessage = e.message)
        }
    }

    override suspend fun closeFs(): ConversionResult<Unit> = withContext(Dispatchers.IO) {
        try {
            // If unmount throws, the flags and the registration stay as they were and the result
            // is FAILED.
            Ext.unmount()
            open = false
            mounted = false
            mountedFileSystems.remove(this@ExtFileSystem)
            ConversionResult(BravaLorStatus.SUCCESS)
        } catch (e: Exception) {
            ConversionResult(BravaLorStatus.FAILED, errorMessage = e.message)
        }
    }

    override suspend fun close() {
        closeFs()
    }

    override suspend fun listFiles(path: String): ConversionResult<ArrayList<UsbFile>> = withContext(Dispatchers.IO) {
        try {
            if (!mounted) return@withContext ConversionResult(BravaLorStatus.FAILED, errorMessage = "not mounted")
            ConversionResult(BravaLorStatus.SUCCESS, ArrayList<UsbFile>(Ext.listDir(path)))
        } catch (e: Exception) {
            ConversionResult(BravaLorStatus.FAILED, errorMessage = e.message)
        }
    }

    override suspend fun openFile(path: String): ConversionResult<UsbFile> = withContext(Dispatchers.IO) {
        try {
            if (!mounted) return@withContext ConversionResult(BravaLorStatus.FAILED, errorMessage = "not mounted")
            // A null from Ext.openFile gives FAILED.
            Ext.openFile(clean(path))?.let { ConversionResult<UsbFile>(BravaLorStatus.SUCCESS, it) }
                ?: ConversionResult(BravaLorStatus.FAILED, errorMessage = "failed to open file")
        } catch (e: Exception) {
            ConversionResult(BravaLorStatus.FAILED, errorMessage = e.message)
        }
    }

    /**
     * Through op, so closing fails with "not mounted" after unmount; file.close() returns nothing,
     * so only an exception can fail this step.
     */
    override suspend fun closeFile(file: UsbFile): ConversionResult<Unit> = op("failed to close file") {
        file.close()
        true
    }

    /** Size and modification time (ms) of [path] without opening it; a folder gets zeros. */
    override suspend fun getFileInfo(path: String): ConversionResult<UsbFile> {
        // The existence checks run before the IO switch and ignore the mounted flag; a path that
        // is neither folder nor file gives "File Not Found".
        val isDir = isDirectory(path)
        if (!isDir && !isFile(path)) return ConversionResult(BravaLorStatus.FAILED, errorMessage = "File Not Found")
        return withContext(Dispatchers.IO) {
            val p = Ext.normalizePath(path)
            // stat[0] and stat[1] go in as size and modification time; a folder gets a zeroed
            // two-element array.
            val stat = if (isDir) LongArray(2) else Ext.getFileStat(p)
            ConversionResult(BravaLorStatus.SUCCESS, ExtFile(p.substringAfterLast("/"), isDir, p, stat[0], stat[1], 0))
        }
    }

    override suspend fun createFile(path: String, sizeBytes: Long): ConversionResult<Unit> = op("failed to create file") {
        val p = clean(path)
        // Parent creation results are ignored; the returned value is Ext.createFile's alone, so a
        // missing parent shows up as its failure.
        makeParents(p)
        Ext.createFile(p, sizeBytes)
    }

    override suspend fun createDir(path: String): ConversionResult<Unit> {
        val p = clean(path)
        // clean turns "", "/" and "//" into "/", so the root is refused before any mount check.
        if (p == "/") return ConversionResult(BravaLorStatus.FAILED, errorMessage = "root path")
        return op("failed to create dir") {
            makeParents(p)
            Ext.createDir(p)
        }
    }

    override suspend fun deleteFile(path: String): ConversionResult<Unit> = op("failed to delete file") {
        // The path is passed without clean; false selects a plain file, while deleteDir passes
        // true.
        Ext.deleteFile(path, false)
    }

    /** Deletes the folder with everything in it. */
    override suspend fun deleteDir(path: String): ConversionResult<Unit> = op("failed to delete dir") {
        Ext.deleteFile(path, true)
    }

    /** Moves [oldPath] to [newPath], making the target's missing folders first. */
    private suspend fun move(oldPath: String, newPath: String, failure: String) = op(failure) {
        // Parents are made for the target only; the source path is just cleaned.
        val p = clean(newPath)
        makeParents(p)
        Ext.rename(clean(oldPath), p)
    }

    override suspend fun moveFile(oldPath: String, newPath: String) = move(oldPath, newPath, "failed to move file")

    override suspend fun moveDirectory(oldPath: String, newPath: String) = move(oldPath, newPath, "failed to move directory")

    override suspend fun rename(oldName: String, newName: String): ConversionResult<Unit> = op("failed to rename") {
        // Unlike move, no parent folders are made for the new name.
        Ext.rename(clean(oldName), clean(newName))
    }

    override suspend fun isDirectory(path: String): Boolean = withContext(Dispatchers.IO) { Ext.exists(path, true) }

    override suspend fun isFile(path: String): Boolean = withContext(Dispatchers.IO) { Ext.exists(path, false) }

    override suspend fun getVolumeName(): String = withContext(Dispatchers.IO) { Ext.getVolumeName() }

    override suspend fun setVolumeName(name: String): ConversionResult<Unit> = op("failed to set volume name") {
        Ext.setVolumeName(name)
    }

    override suspend fun getTotalSpace(): Long = withContext(Dispatchers.IO) { Ext.getVolumeSize() }

    override suspend fun getFreeSpace(): Long = withContext(Dispatchers.IO) { Ext.getAvailableSpace() }
}
