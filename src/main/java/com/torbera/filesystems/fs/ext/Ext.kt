/*
 * Connects a native ext2/ext3/ext4 filesystem library to a Kotlin block device. Native code calls
 * back into seek, readData, writeData and clearSectors to reach the device, while the public
 * methods call the external functions for file, directory and volume work. A device is attached
 * with attachDevice, which initializes the native side with the device geometry; mount must then
 * succeed before isReady lets other operations run. The device, the initialized and mounted flags,
 * the open-file map and the directory cache form shared state that unmount, releaseAll and reset
 * clear. Public operations check the device first, calling releaseAll when it is closed, and
 * rethrow native Throwables as ResourceException.
 */
package com.torbera.filesystems.fs.ext

import android.os.Debug
import androidx.annotation.Keep
import app.resources.ResourceException
import com.google.firebase.crashlytics.FirebaseCrashlytics
import bravalor.BravaLor
import storage.BlockDevice
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

object Ext {
    init {
        // Runs once, on the object's first use, so the external functions are bound before any of
        // them is called.
        System.loadLibrary("nativefs")
    }

    /**
     * Read and written by the native callbacks; attachDevice sets it, and releaseAll or reset sets
     * it back to null.
     */
    var device: BlockDevice? = null
        private set

    /**
     * Only seek reads or updates this; readData and writeData take explicit offsets and ignore it.
     */
    private var position: Long = 0

    /**
     * Keyed by normalized path; each value's fileReference is a native handle, with 0 meaning
     * none.
     */
    private val openFiles = ConcurrentHashMap<String, ExtFile>()
    /**
     * Set by mount and cleared by unmount, releaseAll, reset and format; isReady requires both
     * flags.
     */
    private var mounted = false
    private var initialized = false
    /**
     * Insertion-ordered set of normalized directory paths seen to exist, used as a fast path by
     * exists and createDir.
     */
    private val knownDirs = LinkedHashSet<String>(250)

    /**
     * 1 MiB, the largest zero-fill write clearSectors issues; with 512-byte blocks one batch is
     * 2048 sectors.
     */
    const val DIRECT_BYTE_THRESHOLD = 1048576
    /**
     * When the cache reaches this size, cacheDir empties it completely instead of evicting single
     * entries.
     */
    const val MAX_DIR_CACHE = 500

    @JvmStatic
    @Synchronized
    @Keep
    external fun extNativeInitJni(blockSize: Int, blockCount: Long): Boolean

    @JvmStatic
    @Synchronized
    @Keep
    external fun extNativeMount(): Boolean

    @JvmStatic
    @Synchronized
    @Keep
    external fun extNativeUmount(): Boolean

    @JvmStatic
    @Synchronized
    @Keep
    external fun extNativeIsExist(path: String, isDirectory: Boolean): Boolean

    /**
     * Callers treat a return of 0 as failure and any other value as an open handle.
     */
    @JvmStatic
    @Synchronized
    @Keep
    external fun extNativeOpenFile(path: String): Long

    @JvmStatic
    @Synchronized
    @Keep
    external fun extNativeCloseFile(path: String, fileHandle: Long): Boolean

    /**
     * Fills files with one ExtFile per entry; listDir treats a negative return as failure.
     */
    @JvmStatic
    @Synchronized
    @Keep
    external fun extNativeListDir(
        files: MutableList<ExtFile>,
        directory: String
    ): Int

    @JvmStatic
    @Synchronized
    @Keep
    external fun extNativeDeleteFile(path: String): Boolean

    @JvmStatic
    @Synchronized
    @Keep
    external fun extNativeCreateDir(path: String): Boolean

    @JvmStatic
    @Synchronized
    @Keep
    external fun extNativeDeleteDir(path: String): Boolean

    @JvmStatic
    @Synchronized
    @Keep
    external fun extNativeAvailableSpace(): Long

    @JvmStatic
    @Synchronized
    @Keep
    external fun extNativeReadFromFile(
        destination: ByteArray,
        path: String,
        offset: Long,
        length: Int,
        fileHandle: Long
    ): Int

    @JvmStatic
    @Synchronized
    @Keep
    external fun extNativeWriteToFile(
        buffer: ByteArray,
        path: String,
        offset: Long,
        length: Int,
        fileHandle: Long
    ): Int

    @JvmStatic
    @Synchronized
    @Keep
    external fun extNativeRename(oldName: String, newName: String): Boolean

    @JvmStatic
    @Synchronized
    @Keep
    external fun extNativeCreateFile(path: String, size: Long): Long

    /**
     * Fills a two-slot array; openFile passes slot 0 and slot 1 to the ExtFile constructor.
     */
    @JvmStatic
    @Synchronized
    @Keep
    external fun extNativeGetFileStat(destination: LongArray, path: String): Int

    @JvmStatic
    @Synchronized
    @Keep
    external fun extNativeVolumeSize(): Long

    /**
     * The inode argument receives the option value passed to format.
     */
    @JvmStatic
    @Synchronized
    @Keep
    external fun extNativeFormat(volumeName: String, fileSystemType: Int, inode: Int): Boolean

    @JvmStatic
    @Synchronized
    @Keep
    external fun extNativeSetVolumeName(name: String): Boolean

    /**
     * Writes name bytes into result and returns their count; getVolumeName treats a count of 0 or
     * less as no name.
     */
    @JvmStatic
    @Synchronized
    @Keep
    external fun extNativeGetVolumeName(result: ByteArray): Int

    @JvmStatic
    @Synchronized
    @Keep
    external fun extNativeSetFileSize(fileHandle: Long, size: Long): Boolean

    /**
     * releaseAll uses this instead of extNativeCloseFile.
     */
    @JvmStatic
    @Synchronized
    @Keep
    external fun extNativeClearFileReference(fileHandle: Long)

    @JvmStatic
    fun onInit() {}

    @JvmStatic
    fun onExit() {}

    @JvmStatic
    @Suppress("unused") // Called from JNI/native code
    @Keep
    fun printMemory(tag: String?) {
        if (!isDeviceOpen()) return
        Debug.getNativeHeapSize()
        Debug.getNativeHeapFreeSize()
    }

    /**
     * whence 0 sets pos to offset, 1 adds offset, and 2 subtracts offset from the device size
     * (size 1000, offset 100 gives 900); any other whence returns the current position unchanged.
     */
    @JvmStatic
    @Suppress("unused") // Called from JNI/native code
    @Keep
    fun seek(offset: Long, whence: Int): Long {
        var pos = position
        when (whence) {
            0 -> pos = offset
            1 -> pos += offset
            2 -> pos = (device?.size ?: 0L) - offset
        }
        return pos.also { position = it }
    }

    /**
     * Returns exactly length or -1; the range check and short-read check throw inside the try, so
     * the catch turns them into -1 as well. Offset 900 with length 200 on a 1000-byte device gives
     * -1.
     */
    @JvmStatic
    @Suppress("unused") // Called from JNI/native code
    @Keep
    fun readData(offset: Long, buffer: ByteArray, length: Int): Int {
        if (!isDeviceOpen()) return -1
        return try {
            val dev = device ?: return -1
            if (offset < 0 || length < 0 || offset + length > dev.size) {
                throw IOException("Invalid read: offset=$offset, length=$length, deviceSize=${dev.size}")
            }
            if (length == 0) return 0
            val bytesRead = dev.read(offset, buffer, 0, length)
            if (bytesRead != length) {
                throw IOException("Direct read failed: expected $length, got $bytesRead")
            }
            bytesRead
        } catch (e: Exception) {
            -1
        }
    }

    /**
     * Same contract as readData: the full length written or -1.
     */
    @JvmStatic
    @Suppress("unused") // Called from JNI/native code
    @Keep
    fun writeData(offset: Long, buffer: ByteArray, length: Int): Int {
        if (!isDeviceOpen()) return -1
        return try {
            val dev = device ?: return -1
            if (offset < 0 || length < 0 || offset + length > dev.size) {
                throw IOException("Invalid write: offset=$offset, length=$length, deviceSize=${dev.size}")
            }
            if (length == 0) return 0
            val bytesWritten = dev.write(offset, buffer, 0, length, false)
            if (bytesWritten != length) {
                throw IOException("Direct write failed: expected $length, got $bytesWritten")
            }
            bytesWritten
        } catch (e: Exception) {
            -1
        }
    }

    /**
     * Unlike the device property, this yields null once the stored device has been closed.
     */
    @JvmStatic
    fun getOpenDevice(): BlockDevice? {
        return device?.takeIf { !it.isClosed }
    }

    /**
     * Stores the device, resets the flags and calls native init; mount must still be called
     * afterwards, since mounted is left false.
     */
    @Throws(IOException::class)
    fun attachDevice(newDevice: BlockDevice): Boolean {
        // Unmounting first closes the previous volume's open handles before the device is swapped.
        if (mounted) unmount()
        device = newDevice
        // A device that is already closed is dropped again by releaseAll.
        if (!isDeviceOpen()) { releaseAll(); return false }
        mounted = false
        initialized = try {
            extNativeInitJni(getBlockSize(), getSectorCount())
        } catch (e: Throwable) {
            throw ResourceException(null)
        }
        openFiles.clear()
        knownDirs.clear()
        return initialized
    }

    /**
     * Returns true at once if already mounted, and false if attachDevice has not initialized the
     * native side.
     */
    @Throws(IOException::class)
    fun mount(): Boolean {
        if (!isDeviceOpen()) { releaseAll(); return false }
        if (mounted) return true
        if (!initialized) return false
        mounted = try {
            extNativeMount()
        } catch (e: Throwable) {
            throw ResourceException(null)
        }
        openFiles.clear()
        knownDirs.clear()
        return mounted
    }

    /**
     * Closes every open native handle, then unmounts natively. initialized becomes false, so mount
     * returns false until attachDevice runs again.
     */
    @Throws(IOException::class)
    fun unmount(): Boolean {
        if (!isDeviceOpen()) return false
        if (!mounted) return true
        for ((_, ext4File) in openFiles) {
            if (ext4File.fileReference != 0L) {
                try {
                    extNativeCloseFile(ext4File.path, ext4File.fileReference)
                } catch (e: Throwable) {
                    throw ResourceException(null)
                }
            }
        }
        openFiles.clear()
        try {
            extNativeUmount()
        } catch (e: Throwable) {
            throw ResourceException(null)
        }
        initialized = false
        mounted = false
        knownDirs.clear()
        return true
    }

    /**
     * Checks the caches first, then lists the parent directory. An open file only proves a file,
     * and a cached directory only proves a directory.
     */
    @Throws(IOException::class)
    fun exists(path: String, isDirectory: Boolean): Boolean {
        if (!isDeviceOpen()) { releaseAll(); return false }
        if (!isReady()) return false
        val normalized = normalizePath(path)
        if (knownDirs.contains(normalized) && isDirectory) return true
        if (openFiles.containsKey(normalized) && !isDirectory) return true
        // The root always exists and has no parent entry to match.
        if (normalized == "/") return true
        // Find entry by listing the parent directory (which disambiguates files
        // from directories) and matching the path exactly, as ext names are case-sensitive.
        val parent = normalized.substringBeforeLast("/").ifEmpty { "/" }
        // The parent listing is what tells files from directories; "/A" does not find an entry
        // listed as "/a".
        val match = listDir(parent).firstOrNull {
            it.path == normalized
        }
        if (match != null) {
            if (match.isDir) knownDirs.add(normalized)
            // A match of the wrong kind gives false, so asking for a directory at a file path
            // fails.
            return (isDirectory && match.isDir) || (!isDirectory && !match.isDir)
        }
        return false
    }

    /**
     * Returns an empty list when the device or volume is unavailable or the native listing fails,
     * so callers cannot tell failure from an empty directory.
     */
    @Throws(IOException::class)
    fun listDir(path: String): ArrayList<ExtFile> {
        val entries = arrayListOf<ExtFile>()
        if (!isDeviceOpen()) { releaseAll(); return entries }
        if (!isReady()) return entries
        val normalized = normalizePath(path)
        val files = arrayListOf<ExtFile>()
        val result = try {
            extNativeListDir(files, normalized)
        } catch (e: Throwable) {
            throw ResourceException(null)
        }
        if (result < 0) return entries
        // A successful listing proves the directory exists, so it is cached.
        cacheDir(normalized)
        for (file in files) {
            // normalizePath collapses the doubled slash for the root: "/" plus "/x" gives "//x",
            // which becomes "/x".
            file.setPath(normalizePath("$normalized/${file.fileName}"))
            entries.add(file)
        }
        return entries
    }

    /**
     * Returns the already open ExtFile for the path if there is one, so repeated opens share one
     * handle. Otherwise it opens natively, reads the stats and registers the new file.
     */
    @Throws(IOException::class)
    fun openFile(path: String): ExtFile? {
        if (!isDeviceOpen()) { releaseAll(); return null }
        if (!isReady()) return null
        val normPath = normalizePath(path)
        openFiles[normPath]?.let { return it }
        val fr = try {
            extNativeOpenFile(normPath)
        } catch (e: Throwable) {
            throw ResourceException(null)
        }
        if (fr != 0L) {
            val stats = getFileStat(normPath)
            val name = normPath.substringAfterLast("/")
            return ExtFile(name, false, normPath, stats[0], stats[1], fr).also {
                openFiles[normPath] = it
                cacheParentDir(normPath)
            }
        }
        return null
    }

    /**
     * A path that is already open counts as created without a native call. The new entry records
     * the requested size and 0 as its second stat.
     */
    @Throws(IOException::class)
    fun createFile(path: String, size: Long): Boolean {
        if (!isDeviceOpen()) { releaseAll(); return false }
        if (!isReady()) return false
        val normPath = normalizePath(path)
        if (openFiles.containsKey(normPath)) return true
        val fr = try {
            extNativeCreateFile(normPath, size)
        } catch (e: Throwable) {
            throw ResourceException(null)
        }
        if (fr != 0L) {
            val name = normPath.substringAfterLast("/")
            openFiles[normPath] = ExtFile(name, false, normPath, size, 0, fr)
            cacheParentDir(normPath)
            return true
        }
        return false
    }

    @Throws(IOException::class)
    fun closeFile(file: ExtFile): Boolean {
        if (!isDeviceOpen()) { releaseAll(); return false }
        // When the volume is not ready this reports success without calling native close or
        // removing the map entry.
        if (!isReady()) return true
        try {
            extNativeCloseFile(file.path, file.fileReference)
        } catch (e: Throwable) {
            throw ResourceException(null)
        }
        openFiles.remove(file.path)
        return true
    }

    @Throws(IOException::class)
    fun createDir(path: String): Boolean {
        if (!isDeviceOpen()) { releaseAll(); return false }
        if (!isReady()) return false
        val normalized = normalizePath(path)
        // A cached directory counts as created without asking the native side.
        if (knownDirs.contains(normalized)) return true
        val okay = try {
            extNativeCreateDir(normalized)
        } catch (e: Throwable) {
            throw ResourceException(null)
        }
        if (okay) {
            cacheDir(normalized)
        }
        return okay
    }

    /**
     * Reads up to data.size bytes at offset and returns the native count. A file missing from the
     * map is reopened first, and the read fails with -1 if it still has no handle.
     */
    @Throws(IOException::class)
    fun readFile(file: ExtFile, data: ByteArray, offset: Long): Int {
        if (!isDeviceOpen()) { releaseAll(); return -1 }
        if (!isReady()) return -1
        if (!openFiles.containsKey(file.path)) file.reopen()
        if (file.fileReference == 0L) return -1
        // Writes all of data at offset, with the same reopen and handle rules as readFile.
        return try {
            // The whole data array is requested as the length.
            extNativeReadFromFile(data, file.path, offset, data.size, file.fileReference)
        } catch (e: Throwable) {
            throw ResourceException(null)
        }
    }

    @Throws(IOException::class)
    fun writeFile(file: ExtFile, data: ByteArray, offset: Long): Int {
        if (!isDeviceOpen()) { releaseAll(); return -1 }
        if (!isReady()) return -1
        if (!openFiles.containsKey(file.path)) file.reopen()
        if (file.fileReference == 0L) return -1
        return try {
            extNativeWriteToFile(data, file.path, offset, data.size, file.fileReference)
        } catch (e: Throwable) {
            throw ResourceException(null)
        }
    }

    /**
     * The trim runs after normalization, so surrounding spaces are removed from the final path
     * strings.
     */
    @Throws(IOException::class)
    fun rename(oldPath: String, newPath: String): Boolean {
        if (!isDeviceOpen()) { releaseAll(); return false }
        if (!isReady()) return false
        val from = normalizePath(oldPath).trim()
        val to = normalizePath(newPath).trim()
        val renamed = try {
            extNativeRename(from, to)
        } catch (e: Throwable) {
            throw ResourceException(null)
        }
        // Cached folders at or under the old path are gone, and open files there move to their
        // new paths.
        if (renamed) {
            // The "$from/" prefix test keeps "/ab" from being treated as under "/a".
            knownDirs.removeAll { it == from || it.startsWith("$from/") }
            // Keys are copied first so the map can be changed in the loop; renaming "/a" to "/z"
            // moves "/a/b/c" to "/z/b/c".
            openFiles.keys.filter { it == from || it.startsWith("$from/") }.forEach { key ->
                openFiles.remove(key)?.let { it.setPath(to + key.drop(from.length)); openFiles[it.path] = it }
            }
        }
        return renamed
    }

    /**
     * Non-recursive mode deletes one entry through the file call. Recursive mode walks the tree
     * depth-first with an explicit stack.
     */
    @Throws(IOException::class)
    fun deleteFile(path: String, recursive: Boolean): Boolean {
        if (!isDeviceOpen()) { releaseAll(); return false }
        if (!isReady()) return false
        val normalized = normalizePath(path)
        if (!recursive) {
            val okay = try {
                extNativeDeleteFile(normalized)
            } catch (e: Throwable) {
                throw ResourceException(null)
            }
            if (okay) {
                openFiles.remove(normalized)
            }
            return okay
        }

        var allOkay = true
        // Each entry pairs a path with a flag: false means list and empty the directory, true is a
        // marker meaning delete it now. A marker is pushed below the subdirectories of its
        // directory, so directories are deleted bottom-up.
        val stack = ArrayDeque<Pair<String, Boolean>>()
        val queuedDirs = hashSetOf<String>()
        stack.add(normalized to false)

        while (stack.isNotEmpty()) {
            val (currentPath, visitChildren) = stack.removeLast()

            if (visitChildren) {
                if (!isDeviceOpen()) { releaseAll(); return false }
                if (!isReady()) return false
                // The starting directory's marker is pushed first, so it pops last; the directory
                // is deleted there once the stack is empty.
                if (currentPath != normalized || stack.isEmpty()) {
                    val dirDeleted = try {
                        extNativeDeleteDir(currentPath)
                    } catch (e: Throwable) {
                        throw ResourceException(null)
                    }
                    if (dirDeleted) {
                        knownDirs.remove(currentPath)
                    } else {
                        allOkay = false
                    }
                }
                continue
            }

            // queuedDirs stops a directory from being listed twice if it is reached again.
            if (!queuedDirs.add(currentPath)) continue
            if (!isDeviceOpen()) { releaseAll(); return false }
            if (!isReady()) return false
            stack.add(currentPath to true)

            for (child in listDir(currentPath)) {
                val childPath = child.path
                if (child.isDir) {
                    if (!queuedDirs.contains(childPath)) stack.add(childPath to false)
                } else {
                    // A failed delete does not stop the walk; it only makes the final result
                    // false.
                    val fileDeleted = try {
                        extNativeDeleteFile(childPath)
                    } catch (e: Throwable) {
                        throw ResourceException(null)
                    }
                    if (fileDeleted) {
                        openFiles.remove(childPath)
                    } else {
                        allOkay = false
                    }
                }
            }
        }

        return allOkay
    }

    @Throws(IOException::class)
    fun setFileSize(file: ExtFile, size: Long): Boolean {
        if (!isDeviceOpen()) { releaseAll(); return false }
        if (!isReady()) return false
        if (!openFiles.containsKey(file.path)) file.reopen()
        if (file.fileReference == 0L) return false
        return try {
            extNativeSetFileSize(file.fileReference, size)
        } catch (e: Throwable) {
            throw ResourceException(null)
        }
    }

    @Throws(IOException::class)
    fun setVolumeName(name: String): Boolean {
        if (!isDeviceOpen()) { releaseAll(); return false }
        if (!isReady()) return false
        // Names are trimmed and capped at 16 characters; an empty or all-space name becomes "USB
        // Device".
        val trimmed = name.trim().take(16).ifEmpty { "USB Device" }
        return try {
            extNativeSetVolumeName(trimmed)
        } catch (e: Throwable) {
            throw ResourceException(null)
        }
    }

    @Throws(IOException::class)
    fun getVolumeName(): String {
        if (!isDeviceOpen()) { releaseAll(); return "" }
        if (!isReady()) return ""
        val buffer = ByteArray(255)
        val length = try {
            extNativeGetVolumeName(buffer)
        } catch (e: Throwable) {
            throw ResourceException(null)
        }
        // A missing or empty name is reported as "USB Drive".
        if (length <= 0) return "USB Drive"
        val name = String(buffer, 0, length, Charsets.UTF_8)
        return name.ifEmpty { "USB Drive" }
    }

    @Throws(IOException::class)
    fun getVolumeSize(): Long {
        if (!isDeviceOpen()) { releaseAll(); return 0L }
        if (!isReady()) return 0L
        return try {
            extNativeVolumeSize()
        } catch (e: Throwable) {
            throw ResourceException(null)
        }
    }

    @Throws(IOException::class)
    fun getAvailableSpace(): Long {
        if (!isDeviceOpen()) { releaseAll(); return 0L }
        if (!isReady()) return 0L
        return try {
            extNativeAvailableSpace()
        } catch (e: Throwable) {
            throw ResourceException(null)
        }
    }

    @Throws(IOException::class)
    fun format(fileSystemType: BravaLor.FileSystemType, option: Int, volumeName: String): Boolean {
        if (!isDeviceOpen()) { releaseAll(); return false }
        val trimmed = volumeName.trim().take(32).ifEmpty { "USB Device" }
        val fstype = when (fileSystemType) {
            BravaLor.FileSystemType.EXT2 -> 0
            BravaLor.FileSystemType.EXT3 -> 1
            BravaLor.FileSystemType.EXT4 -> 2
            else -> return false
        }
        // A mounted volume is unmounted first, so its open handles are closed before the format.
        unmount()
        val result = try {
            extNativeFormat(trimmed, fstype, option)
        } catch (e: Throwable) {
            throw ResourceException(null)
        }
        // After formatting, the native side is initialized again on the same device, but not
        // mounted; the format result is returned whatever attachDevice yields.
        mounted = false
        initialized = false
        device?.let { attachDevice(it) }
        return result
    }

    /**
     * Returns two zeros without a native call when the device or volume is not ready.
     */
    fun getFileStat(path: String): LongArray {
        val stats = LongArray(2)
        if (isDeviceOpen() && isReady()) {
            try {
                extNativeGetFileStat(stats, path)
            } catch (e: Throwable) {
                throw ResourceException(null)
            }
        }
        return stats
    }

    /**
     * Hands out the live map itself, so changes made by callers change this object's state.
     */
    fun getOpenFiles(): ConcurrentHashMap<String, ExtFile> { return openFiles }

    /**
     * Both geometry getters return -1 when no device is attached.
     */
    @JvmStatic
    @Keep
    fun getSectorCount(): Long { return device?.sectorCount ?: -1 }

    @JvmStatic
    @Keep
    fun getBlockSize(): Int { return device?.blockSize ?: -1 }

    /**
     * Zero-fills sectors in batches of at most DIRECT_BYTE_THRESHOLD bytes, reusing one zero
     * buffer, and returns bytes written, not sectors. With 512-byte blocks and 5000 sectors the
     * batches are 2048, 2048 and 904.
     */
    @JvmStatic
    @Suppress("unused") // Called from JNI/native code
    @Keep
    fun clearSectors(startLBA: Long, numSectors: Int): Int {
        if (!isDeviceOpen()) return -1
        return try {
            val dev = device ?: return -1
            val blkSize = dev.blockSize
            val maxBatch = DIRECT_BYTE_THRESHOLD / blkSize
            // Sized for the first batch, which is the largest; later batches write a prefix of it.
            // A count of 0 skips the loop and returns 0.
            val clearSize = minOf(maxBatch, numSectors) * blkSize
            val zeros = ByteArray(clearSize)
            var totalCleared = 0L
            var currentLBA = startLBA
            var remaining = numSectors
            while (remaining > 0) {
                val batch = minOf(maxBatch, remaining)
                val clearBytes = batch * blkSize
                // LBAs are converted to byte offsets, and a negative count from the device is
                // returned unchanged.
                val written = dev.write(currentLBA * blkSize, zeros, 0, clearBytes, false)
                if (written < 0) return written
                totalCleared += written
                remaining -= batch
                currentLBA += batch
            }
            // A clear of 2 GiB or more reports Int.MAX_VALUE, the largest count an Int holds.
            minOf(totalCleared, Int.MAX_VALUE.toLong()).toInt()
        } catch (e: Exception) {
            // Exceptions are reported only if the device has closed by then; all of them return
            // -1.
            if (!isDeviceOpen()) FirebaseCrashlytics.getInstance().recordException(e)
            -1
        }
    }

    /**
     * Drops native file references without closing them and forgets the device, flags and caches.
     */
    fun releaseAll() {
        for ((_, ext4File) in openFiles) {
            if (ext4File.fileReference != 0L) {
                try {
                    extNativeClearFileReference(ext4File.fileReference)
                } catch (e: Throwable) {
                    throw ResourceException(null)
                }
            }
        }
        openFiles.clear()
        device = null
        initialized = false
        mounted = false
        knownDirs.clear()
    }

    /**
     * Mounts lazily when initialized but not mounted; this can throw through mount.
     */
    fun isReady(): Boolean {
        if ((!initialized || !mounted) && initialized) mount()
        return mounted && initialized
    }

    fun isDeviceOpen(): Boolean {
        return device?.isClosed?.not() ?: false
    }

    /**
     * Clears Kotlin state only; native file references are not cleared as they are in releaseAll.
     */
    fun reset() {
        device = null
        initialized = false
        mounted = false
        openFiles.clear()
        knownDirs.clear()
    }

    /**
     * Adds a leading slash, turns each run of slashes or backslashes into one slash and removes a
     * trailing slash. "a\\b//c/" becomes "/a/b/c", and "" becomes "/".
     */
    fun normalizePath(pathStr: String): String {
        val string = "/$pathStr".replace(Regex("\\\\+|/+"), "/")
        if (string == "/") return string
        if (string.endsWith('/')) return string.dropLast(1)
        return string
    }

    fun cacheDir(normalizedPath: String) {
        if (knownDirs.size >= MAX_DIR_CACHE) knownDirs.clear()
        val p = normalizePath(normalizedPath)
        if (!knownDirs.contains(p)) knownDirs.add(p)
    }

    /**
     * Paths directly under the root give a parent of "" and are not cached; "/a/x" caches "/a".
     */
    fun cacheParentDir(filePath: String) {
        val parentPath = filePath.substringBeforeLast("/")
        if (parentPath.length > 1) cacheDir(parentPath)
    }
}
