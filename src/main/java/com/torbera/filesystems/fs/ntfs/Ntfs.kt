/*
 * Bridges a block device to a native NTFS engine that runs in a separate worker process, from the
 * device's raw sectors up to file, folder and volume operations. The engine calls back through the
 * static @Keep members for sector access, while the public Kotlin methods check that the device is
 * open, that the volume is initialized and mounted, and that the worker responds, before each
 * native call. The expected order is init, which starts the worker and initializes the engine;
 * then mount, which ensureMounted also triggers lazily; then file calls; then unmount or reset.
 * openFiles and dirCache cache native file references and known folders by normalized path, and
 * every state change clears or rewrites them.
 */
package com.torbera.filesystems.fs.ntfs

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Debug
import androidx.annotation.Keep
import app.filesystem.utils.MIB
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.torbera.commons.MyApplication
import java.io.File
import java.io.FileDescriptor
import java.io.IOException
import java.lang.reflect.Field
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import storage.BlockDevice

object Ntfs {
    init {
        System.loadLibrary("nativefs")
    }

    /**
     * Open files keyed by normalized path. Each value holds the native file reference that read,
     * write, length and close calls pass back to the engine.
     */
    val openFiles = ConcurrentHashMap<String, NtfsFile>()
    /**
     * Set only by the result of ntfsNativeInitJni; mount refuses to run while it is false.
     */
    private var initialized = false
    private var mounted = false
    private var device: BlockDevice? = null
    /**
     * Cursor shared by seek, read and write; pread and pwrite ignore it.
     */
    private var position: Long = 0
    /**
     * Folders known to exist, consulted by exists before any native listing; generateCacheEntry
     * empties it completely once it reaches 500 entries.
     */
    private val dirCache = LinkedHashSet<String>(250)
    var serverProcess: Process? = null
    /**
     * Grows by two on each createSocketPaths call, so every pair of socket names differs from the
     * ones before it.
     */
    private var socketCounter = 0

    @JvmStatic
    @Keep
    fun clearSectors(startSector: Long, count: Int): Int {
        if (!isDeviceOpen()) return -1
        return try {
            val device = this.device ?: return -1
            val blockSize = device.blockSize
            val maxBuffer = MIB
            // Number of sectors that fit in MIB bytes; each loop pass writes at most this many.
            val chunkSectors = maxBuffer / blockSize
            // Sized to the smaller of one chunk and the whole request, so small clears don't
            // allocate a full chunk.
            val zeroBuffer = ByteArray(minOf(chunkSectors, count) * blockSize)

            var totalWritten = 0L
            var remaining = count
            var currentSector = startSector

            while (remaining > 0) {
                val currentCount = minOf(chunkSectors, remaining)
                val bytesToWrite = currentCount * blockSize
                val written = device.write(currentSector * blockSize, zeroBuffer, 0, bytesToWrite, false)
                // A negative device result is returned as is; otherwise the total number of bytes
                // written is returned, at most Int.MAX_VALUE.
                if (written < 0) return written
                totalWritten += written
                remaining -= currentCount
                currentSector += currentCount
            }
            // totalWritten is a Long because a large count times blockSize can pass Int.MAX_VALUE,
            // so the result is clamped before narrowing.
            minOf(totalWritten, Int.MAX_VALUE.toLong()).toInt()
        } catch (e: Exception) {
            -1
        }
    }

    /**
     * Returns -1 when no device is set; the closed state isn't checked here.
     */
    @JvmStatic
    @Keep
    fun getBlockSize(): Int {
        return device?.blockSize ?: -1
    }

    @JvmStatic
    @Keep
    fun getSectorCount(): Long {
        return device?.sectorCount ?: -1
    }

    /**
     * Absolute read that doesn't touch position. It fails with -1 for out-of-range requests, short
     * reads and any exception, and returns exactly length on success.
     */
    @JvmStatic
    @Keep
    fun pread(offset: Long, buffer: ByteArray, length: Int): Int {
        if (!isDeviceOpen()) return -1
        return try {
            val device = this.device ?: return -1
            // offset + length must fit within device.size; for example, offset 1000 with length
            // 100 on a 1024-byte device is rejected.
            if (offset < 0 || length < 0 || offset + length > device.size) {
                throw IOException("Invalid read: offset=$offset, length=$length, deviceSize=${device.size}")
            }
            if (length == 0) return 0

            val read = device.read(offset, buffer, 0, length)
            if (read != length) {
                throw IOException("Direct read failed: expected $length, got $read")
            }
            read
        } catch (e: Exception) {
            return -1
        }
    }

    @JvmStatic
    @Keep
    fun printMemory(s: String?) {
        if (!isDeviceOpen()) return
        Debug.getNativeHeapSize()
        Debug.getNativeHeapFreeSize()
    }

    /**
     * Absolute write with the same range checks and all-or-nothing result as pread, passing false
     * as the device write's last argument.
     */
    @JvmStatic
    @Keep
    fun pwrite(offset: Long, buffer: ByteArray, length: Int): Int {
        if (!isDeviceOpen()) return -1
        return try {
            val device = this.device ?: return -1
            if (offset < 0 || length < 0 || offset + length > device.size) {
                throw IOException("Invalid write: offset=$offset, length=$length, deviceSize=${device.size}")
            }
            if (length == 0) return 0

            val written = device.write(offset, buffer, 0, length, false)
            if (written != length) {
                throw IOException("Direct write failed: expected $length, got $written")
            }
            written
        } catch (e: Exception) {
            -1
        }
    }

    /**
     * Stream-style read at position, delegating to pread and advancing position by the bytes read;
     * a failed read leaves position unchanged.
     */
    @JvmStatic
    @Keep
    fun read(buffer: ByteArray, length: Int): Int {
        if (!isDeviceOpen()) return -1
        return try {
            val device = this.device ?: return -1
            if (position < 0 || position + length > device.size || device.blockSize <= 0 || length < 0 || position < 0) {
                throw IOException("Invalid read: offset=$position, length=$length")
            }
            val read = pread(position, buffer, length)
            if (read < 0) {
                throw IOException("Read failed: $read")
            }
            position += read.toLong()
            read
        } catch (e: Exception) {
            -1
        }
    }

    /**
     * Whence 0 sets position, 1 moves it relative to itself, 2 counts offset back from the device
     * size (0 with no device), and any other value keeps it. The position isn't range-checked
     * here; read and write reject it later.
     */
    @JvmStatic
    @Keep
    fun seek(offset: Long, whence: Int): Long {
        val newPos = when (whence) {
            0 -> offset
            1 -> position + offset
            2 -> (device?.size ?: 0) - offset
            else -> position
        }
        position = newPos
        return position
    }

    @JvmStatic
    @Keep
    fun write(buffer: ByteArray, length: Int): Int {
        if (!isDeviceOpen()) return -1
        return try {
            val device = this.device ?: return -1
            if (position < 0 || position + length > device.size || device.blockSize <= 0 || length < 0 || position < 0) {
                throw IOException("Invalid write: offset=$position, length=$length")
            }
            val res = pwrite(position, buffer, length)
            if (res < 0) {
                throw IOException("Write failed: $res")
            }
            position += res.toLong()
            res
        } catch (e: Exception) {
            -1
        }
    }

    /**
     * Releases every native file reference without closing the files, drops all local state, then
     * blocks the caller on the IO dispatcher while HandleDeviceRemove runs.
     */
    fun reset() {
        openFiles.values.forEach { file ->
            if (file.fileReference != 0L) {
                ntfsNativeClearFileReference(file.fileReference)
            }
        }
        openFiles.clear()
        device = null
        initialized = false
        mounted = false
        dirCache.clear()
        runBlocking(Dispatchers.IO, HandleDeviceRemove())
    }

    /**
     * Restarts the whole stack for a device: stops any old worker, unmounts, stores the device,
     * starts the worker, then hands its two descriptors to the engine. Returns the engine's init
     * result; mounted stays false until mount runs.
     */
    suspend fun init(device: BlockDevice): Boolean {
        stopWorker()
        if (mounted) unmount()
        this.device = device
        if (!isDeviceOpen()) {
            reset()
            return false
        }
        // The native unmount runs even when nothing was mounted, so the engine starts from a clean
        // state.
        mounted = false
        ntfsNativeUnmount()
        // Generates 29 distinct IDs, shared by the worker start and ntfsNativeInitJni.
        val uniqueIDs = generateUniqueIds(29)
        val pair = startNtfsService(MyApplication.getApplication(), uniqueIDs) ?: return false
        initialized = ntfsNativeInitJni(pair[0], pair[1], getBlockSize(), getSectorCount(), uniqueIDs)
        // Waits up to 3000 ms for InitWait; a timeout doesn't change the returned value.
        withTimeoutOrNull(3000.milliseconds, InitWait())
        openFiles.clear()
        dirCache.clear()
        return initialized
    }

    /**
     * Answers from the caches first, then lists the parent folder and matches the name
     * case-insensitively. A hit that is a folder is cached even when the caller asked about a
     * file.
     */
    fun exists(path: String, dir: Boolean): Boolean {
        if (!isDeviceOpen()) {
            reset()
            return false
        }
        if (!ensureMounted()) return false
        if (!isServiceRunning()) return false

        val p = normalizePath(path)
        if (dir && dirCache.contains(p)) return true
        // An entry in openFiles proves that a file exists without a native call.
        if (!dir && openFiles.containsKey(p)) return true
        if (p == "/") return true

        // Parent of "/a/b" is "/a"; parent of "/a" is empty, which becomes "/".
        val children: List<NtfsFile> = listDir(p.substringBeforeLast("/").ifEmpty { "/" })
        val match = children.firstOrNull { it.path.equals(p, ignoreCase = true) }
        if (match != null) {
            if (match.isDir) dirCache.add(p)
            return (dir && match.isDir) || (!dir && !match.isDir)
        }
        return false
    }

    /**
     * Before API 26, exitValue throws while the process is still running, so the exception means
     * alive; with no process it returns false.
     */
    fun isServerAlive(): Boolean {
        serverProcess?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return it.isAlive
            } else {
                try {
                    it.exitValue()
                    return false
                } catch (e: Exception) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Returns an empty list on any failure, including a negative native result, so callers can't
     * tell an empty folder from an error.
     */
    fun listDir(path: String): ArrayList<NtfsFile> {
        val files = ArrayList<NtfsFile>()
        if (!isDeviceOpen()) {
            reset()
            return files
        }
        if (!isServiceRunning()) return files
        if (!ensureMounted()) return files

        val p = normalizePath(path)
        val list = ArrayList<NtfsFile>()
        if (ntfsNativeListDir(list, p) >= 0) {
            generateCacheEntry(p)
            // Native entries carry only a name; the full path is rebuilt under p, and normalizing
            // turns "/" plus "/x" into "/x".
            list.forEach { file ->
                file.path = normalizePath("$p/${file.fileName}")
                files.add(file)
            }
        }
        return files
    }

    /**
     * Returns true at once when already mounted; otherwise it needs an open device, a live worker
     * process and a successful init.
     */
    fun mount(): Boolean {
        if (!isDeviceOpen()) {
            reset()
            return false
        }
        if (!isServerAlive()) {
            return false
        }
        if (mounted) {
            return true
        }
        if (!initialized) return false
        mounted = ntfsNativeMount()
        openFiles.clear()
        dirCache.clear()
        return mounted
    }

    /**
     * Prefixes "/" and collapses runs of slashes or backslashes into one "/", then drops one
     * trailing slash except on the root. Example: "a\\b//c/" becomes "/a/b/c", and "" becomes "/".
     */
    private fun normalizePath(path: String): String {
        val p = ("/$path").replace(Regex("""\\+|/+"""), "/")
        return if (p != "/" && p.endsWith("/")) p.removeSuffix("/") else p
    }

    /**
     * Returns the cached NtfsFile for the path if there is one; otherwise it opens the file
     * natively, reads its stat and caches the result. A native reference of 0 means the open
     * failed.
     */
    fun openFile(path: String): NtfsFile? {
        if (!isDeviceOpen()) {
            reset()
            return null
        }
        if (!ensureMounted()) return null
        if (!isServiceRunning()) return null

        val p = normalizePath(path)
        openFiles[p]?.let { return it }

        val fileRef = ntfsNativeOpenFile(p)
        if (fileRef != 0L) {
            val stat = getFileStat(p)
            // stat[2] equal to 1 becomes the directory flag, and stat[0] and stat[1] are passed to
            // NtfsFile as they are; getFileStat leaves all three at 0 when the volume isn't ready.
            val file = NtfsFile(p.substringAfterLast("/"), stat[2].toInt() == 1, p, stat[0], stat[1], fileRef)
            openFiles[p] = file
            generateCacheParentEntry(p)
            return file
        }
        return null
    }

    /**
     * Reads up to data.size bytes at offset, reopening the file first if it has left openFiles;
     * returns -1 without a usable reference.
     */
    fun readFile(file: NtfsFile, data: ByteArray, offset: Long): Int {
        if (!isDeviceOpen()) {
            reset()
            return -1
        }
        if (!isServiceRunning()) return -1
        if (!ensureMounted()) return -1
        if (!openFiles.containsKey(file.path)) file.reopen()
        if (file.fileReference == 0L) return -1
        return ntfsNativeReadFromFile(data, file.path, offset, data.size, file.fileReference)
    }

    fun renameFile(oldPath: String, newPath: String): Boolean {
        if (!isDeviceOpen()) {
            reset()
            return false
        }
        if (!isServiceRunning()) return false
        if (!ensureMounted()) return false
        // Both paths are normalized so that the prefix checks below match the keys used in the
        // caches.
        val from = normalizePath(oldPath).trim()
        val to = normalizePath(newPath).trim()
        val renamed = ntfsNativeRename(from, to)
        // Cached folders at or under the old path are gone, and open files there move to their
        // new paths.
        if (renamed) {
            dirCache.removeAll { it == from || it.startsWith("$from/") }
            openFiles.keys.filter { it == from || it.startsWith("$from/") }.forEach { key ->
                openFiles.remove(key)?.let { it.path = to + key.drop(from.length); openFiles[it.path] = it }
            }
        }
        return renamed
    }

    /**
     * Same reopen-then-call pattern as readFile, with a false result when no reference is
     * available.
     */
    fun setFileLength(file: NtfsFile, length: Long): Boolean {
        if (!isDeviceOpen()) {
            reset()
            return false
        }
        if (!isServiceRunning()) return false
        if (!ensureMounted()) return false
        if (!openFiles.containsKey(file.path)) file.reopen()
        if (file.fileReference == 0L) return false
        return ntfsNativeSetFileLength(file.fileReference, file.path, length)
    }

    fun setVolumeName(name: String): Boolean {
        if (!isDeviceOpen()) {
            reset(); return false
        }
        if (!ensureMounted()) return false
        if (!isServiceRunning()) return false

        // Cut to 32 characters; an empty name is replaced with "USB Device" before trimming.
        val n = name.take(32).ifEmpty { "USB Device" }.trim()
        return ntfsNativeSetVolumeName(n)
    }

    @JvmStatic
    @Keep
    @Synchronized
    external fun initServer(name: String): Int

    @JvmStatic
    @Keep
    @Synchronized
    external fun acceptConnection(serverFd: Int): Int

    @JvmStatic
    @Keep
    @Synchronized
    external fun closeFd(fd: Int): Int

    @JvmStatic
    @Keep
    @Synchronized
    external fun killServers()

    @JvmStatic
    @Keep
    @Synchronized
    external fun ntfsNativeClearFileReference(fileRef: Long)

    @JvmStatic
    @Keep
    @Synchronized
    external fun ntfsNativeCloseFile(path: String, fileRef: Long): Boolean

    @JvmStatic
    @Keep
    @Synchronized
    external fun ntfsNativeListDir(dirList: MutableList<NtfsFile>, path: String): Int

    @JvmStatic
    @Keep
    @Synchronized
    external fun ntfsNativeCreateFile(path: String, initialSize: Long): Long

    @JvmStatic
    @Keep
    @Synchronized
    external fun ntfsNativeSetVolumeName(name: String): Boolean

    @JvmStatic
    @Keep
    @Synchronized
    external fun ntfsNativeExpand(): Boolean

    @JvmStatic
    @Keep
    @Synchronized
    external fun ntfsNativeDeleteFile(path: String): Boolean

    @JvmStatic
    @Keep
    @Synchronized
    external fun ntfsNativeGetFileStat(dest: LongArray, path: String): Int

    @JvmStatic
    @Keep
    @Synchronized
    external fun ntfsNativeUnmount(): Boolean

    @JvmStatic
    @Keep
    @Synchronized
    external fun ntfsNativeFormat(volumeName: String, blockSize: Int, usePartitionTable: Boolean): Boolean

    @JvmStatic
    @Keep
    @Synchronized
    external fun ntfsNativeMount(): Boolean

    @JvmStatic
    @Keep
    @Synchronized
    external fun ntfsNativeSetFileLength(fileRef: Long, path: String, newSize: Long): Boolean

    @JvmStatic
    @Keep
    @Synchronized
    external fun ntfsNativeOpenFile(path: String): Long

    @JvmStatic
    @Keep
    @Synchronized
    external fun ntfsNativeAvailableSpace(): Long

    @JvmStatic
    @Keep
    @Synchronized
    external fun ntfsNativeRename(oldPath: String, newPath: String): Boolean

    @JvmStatic
    @Keep
    @Synchronized
    external fun ntfsNativeCreateDir(path: String): Boolean

    @JvmStatic
    @Keep
    @Synchronized
    external fun ntfsNativeVolumeSize(): Long

    @JvmStatic
    @Keep
    @Synchronized
    external fun ntfsNativeWriteToFile(data: ByteArray, path: String, offset: Long, length: Int, fileRef: Long): Int

    @JvmStatic
    @Keep
    @Synchronized
    external fun ntfsNativeInitJni(fd1: Int, fd2: Int, blockSize: Int, sectors: Long, ids: IntArray): Boolean

    @JvmStatic
    @Keep
    @Synchronized
    external fun ntfsNativeDeleteDir(path: String): Boolean

    @JvmStatic
    @Keep
    @Synchronized
    external fun ntfsNativeGetVolumeName(name: ByteArray): Int

    @JvmStatic
    @Keep
    @Synchronized
    external fun ntfsNativeReadFromFile(data: ByteArray, path: String, offset: Long, length: Int, fileRef: Long): Int

    /**
     * Returns false only when the file is missing. Otherwise it marks the file executable for all
     * users, not just the owner, and ignores whether that succeeded.
     */
    private fun ensureExecutable(filePath: String): Boolean {
        val file = File(filePath)
        if (!file.exists()) return false
        if (!file.canExecute()) file.setExecutable(true, false)
        return true
    }

    /**
     * Same device as the field, but null once the device reports itself closed.
     */
    fun getOpenDevice(): BlockDevice? {
        val device = this.device
        return if (device != null && !device.isClosed) device else null
    }

    /**
     * Reads the "pid" field of the Process implementation by reflection; returns null if the field
     * is missing, can't be read or isn't an Int.
     */
    internal fun getProcessPid(process: Process?): Int? {
        return try {
            val pidField: Field? = process?.javaClass?.getDeclaredField("pid")
            pidField?.isAccessible = true
            pidField?.get(process) as? Int
        } catch (e: Exception) {
            null
        }
    }

    /**
     * If StopWorker yields null, including when it runs past 3000 ms, the process is killed
     * (forcibly from API 26 on) and the reference is dropped.
     */
    internal suspend fun stopWorker() {
        if (withTimeoutOrNull(3000.milliseconds, StopWorker()) == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                serverProcess?.destroyForcibly()
            } else {
                serverProcess?.destroy()
            }
            serverProcess = null
        }
    }

    /**
     * Returns false while mounted if the worker process is gone, leaving state untouched.
     * Otherwise it closes every open native file before the native unmount, then clears all flags
     * and caches.
     */
    fun unmount(): Boolean {
        if (!isDeviceOpen()) return false
        if (!mounted) return true
        if (!isServerAlive()) return false

        openFiles.values.forEach { file ->
            if (file.fileReference != 0L) {
                ntfsNativeCloseFile(file.path, file.fileReference)
            }
        }
        openFiles.clear()
        ntfsNativeUnmount()
        initialized = false
        mounted = false
        dirCache.clear()
        return true
    }

    private suspend fun runWorker(
        context: Context,
        workerPath: String,
        uniqueIds: IntArray,
        useFileBased: Boolean
    ): IntArray? {
        return coroutineScope(AttemptServiceStart(context, useFileBased, workerPath, uniqueIds))
    }

    /**
     * Makes the bundled libutils.so executable and starts it through runWorker, returning the two
     * descriptors that init passes to ntfsNativeInitJni, or null when every attempt fails.
     */
    private suspend fun startNtfsService(context: Context, uniqueIds: IntArray): IntArray? {
        stopWorker()

        val workerPath = context.applicationInfo.nativeLibraryDir + "/libutils.so"
        if (!ensureExecutable(workerPath)) return null

        // Attempts 0 to 2 use socket names built from the package name, and attempts 3 to 5 use
        // socket files in the cache folder.
        val maxAttempts = 6
        for (attempt in 0 until maxAttempts) {
            // The second half of the attempts uses file-based sockets
            val useFileBased = attempt >= (maxAttempts / 2)
            // Each attempt may take 8 seconds; after a failure the worker is stopped and the loop
            // waits 300 ms before the next try.
            val fds = withTimeoutOrNull(8.seconds) { runWorker(context, workerPath, uniqueIds, useFileBased) }
            if (fds != null) {
                return fds
            }
            stopWorker()
            delay(300.milliseconds)
        }
        return null
    }

    /**
     * Draws from 1..999 and redraws on repeats, so the IDs are distinct; count must not exceed
     * 999, or the loop can never finish.
     */
    private fun generateUniqueIds(count: Int): IntArray {
        val ids = IntArray(count)
        val used = HashSet<Int>()
        for (i in 0 until count) {
            var id: Int
            do {
                id = (1..999).random()
            } while (used.contains(id))
            used.add(id)
            ids[i] = id
        }
        return ids
    }

    /**
     * A native length of 0 or less, or an empty decoded string, yields "USB Drive".
     */
    fun getVolumeName(): String {
        if (!isDeviceOpen()) {
            reset(); return ""
        }
        if (!ensureMounted()) return ""
        if (!isServiceRunning()) return ""

        // The engine fills this 255-byte buffer and returns how many bytes hold the name, decoded
        // as UTF-8.
        val name = ByteArray(255)
        val len = ntfsNativeGetVolumeName(name)
        return if (len > 0) {
            val str = String(name, 0, len, Charsets.UTF_8)
            str.ifEmpty { "USB Drive" }
        } else "USB Drive"
    }

    fun getVolumeSize(): Long {
        if (!isDeviceOpen()) {
            reset(); return 0
        }
        if (!ensureMounted()) return 0
        if (!isServiceRunning()) return 0

        return ntfsNativeVolumeSize()
    }

    /**
     * Writes all of data at offset, with the same reopen and reference checks as readFile.
     */
    fun writeFile(file: NtfsFile, data: ByteArray, offset: Long): Int {
        if (!isDeviceOpen()) {
            reset(); return -1
        }
        if (!isServiceRunning()) return -1
        if (!ensureMounted()) return -1
        if (!openFiles.containsKey(file.path)) file.reopen()
        if (file.fileReference == 0L) return -1
        return ntfsNativeWriteToFile(data, file.path, offset, data.size, file.fileReference)
    }

    /**
     * Once 500 folders are cached, the whole set is dropped rather than evicting single entries.
     */
    private fun generateCacheEntry(folder: String) {
        if (dirCache.size >= 500) dirCache.clear()
        val norm = normalizePath(folder)
        if (!dirCache.contains(norm)) dirCache.add(norm)
    }

    /**
     * Caches a path's folder; lastSlash > 1 skips root-level paths, so "/f" adds nothing while
     * "/a/f" adds "/a".
     */
    private fun generateCacheParentEntry(path: String) {
        val lastSlash = path.lastIndexOf("/")
        if (lastSlash > 1) {
            val folder = path.take(lastSlash)
            generateCacheEntry(folder)
        }
    }

    fun getAvailableSpace(): Long {
        if (!isDeviceOpen()) {
            reset(); return 0
        }
        if (!ensureMounted()) return 0
        if (!isServiceRunning()) return 0

        return ntfsNativeAvailableSpace()
    }

    fun isMounted() = mounted

    /**
     * False with no device, because null == false is false.
     */
    fun isDeviceOpen(): Boolean = device?.isClosed == false

    /**
     * Blocks the calling thread on the IO dispatcher while CheckWorker runs, so it must not be
     * called where blocking is not allowed.
     */
    private fun isServiceRunning(): Boolean {
        return runBlocking(Dispatchers.IO, CheckWorker())
    }

    /**
     * An unmounted volume reports success, since nothing native is open; the reference is released
     * before the entry leaves openFiles.
     */
    fun closeFile(file: NtfsFile): Boolean {
        if (!isDeviceOpen()) {
            reset(); return false
        }
        if (!ensureMounted()) return true
        if (!isServiceRunning()) return false

        ntfsNativeCloseFile(file.path, file.fileReference)
        openFiles.remove(file.path)
        return true
    }

    /**
     * A created folder is cached at once, so exists can answer for it without listing.
     */
    fun createDir(path: String): Boolean {
        if (!isDeviceOpen()) {
            reset(); return false
        }
        if (!ensureMounted()) return false
        if (!isServiceRunning()) return false

        val norm = normalizePath(path)
        val created = ntfsNativeCreateDir(norm)
        if (created) generateCacheEntry(norm)
        return created
    }

    /**
     * An already open path counts as created without a native call. A new file is cached with
     * isDir false, size initialSize and 0 as the second number.
     */
    fun createFile(path: String, initialSize: Long): Boolean {
        if (!isDeviceOpen()) {
            reset(); return false
        }
        if (!ensureMounted()) return false
        if (!isServiceRunning()) return false

        val p = normalizePath(path)
        if (openFiles.containsKey(p)) return true

        val ref = ntfsNativeCreateFile(p, initialSize)
        if (ref != 0L) {
            openFiles[p] = NtfsFile(p.substringAfterLast("/"), false, p, initialSize, 0, ref)
            generateCacheParentEntry(p)
            return true
        }
        return false
    }

    /**
     * File-based names are socket files in a fresh cache/sockets folder, which is deleted and
     * recreated on each call; otherwise the names are built from the package name. With
     * socketCounter at 0, the file-based names end in c0.s and h1.s.
     */
    internal fun createSocketPaths(context: Context, useFileBased: Boolean): Pair<String, String> {
        return if (useFileBased) {
            val cacheDir = File(context.cacheDir, "sockets")
            if (cacheDir.exists()) cacheDir.deleteRecursively()
            cacheDir.mkdirs()

            // The regex collapses the double slash produced by prefixing an absolute cacheDir path
            // with "/".
            val cmdDomain = "/${cacheDir}/c${socketCounter++}.s".replace(Regex("""\\+|/+"""), "/")
            val hwDomain = "/${cacheDir}/h${socketCounter++}.s".replace(Regex("""\\+|/+"""), "/")
            Pair(
                cmdDomain,
                hwDomain
            )
        } else {
            val base = context.packageName
            val cmdDomain = "${base}.ntfs.cmd.${socketCounter++}"
            val hwDomain = "${base}.ntfs.hw.${socketCounter++}"
            Pair(cmdDomain, hwDomain)
        }
    }

    /**
     * The non-recursive form is a single native delete. The recursive form walks folders
     * depth-first with an explicit stack, deletes files as it lists them, and deletes each folder
     * after its contents. It returns false if any single delete failed, but keeps going after
     * failures.
     */
    fun deletePath(path: String, recursive: Boolean): Boolean {
        if (!isDeviceOpen()) {
            reset(); return false
        }
        if (!ensureMounted()) return false
        if (!isServiceRunning()) return false

        val p = normalizePath(path)
        if (!recursive) {
            val deleted = ntfsNativeDeleteFile(p)
            // An empty folder can be deleted this way too, so it leaves the dir cache as well.
            if (deleted) {
                openFiles.remove(p)
                dirCache.remove(p)
            }
            return deleted
        } else {
            // Each folder is pushed twice: first unexpanded, to list it, then expanded, to delete
            // it after everything pushed above it has been handled.
            val stack = ArrayDeque<Pair<String, Boolean>>()
            val visited = HashSet<String>()
            stack.addLast(p to false)
            var ok = true

            while (stack.isNotEmpty()) {
                val (current, expanded) = stack.removeLast()
                if (!isDeviceOpen()) {
                    reset(); return false
                }
                if (!ensureMounted()) return false

                if (expanded) {
                    // The starting folder is deleted only when nothing else is left on the stack,
                    // so it always comes last.
                    if (current != p || stack.isEmpty()) {
                        val deleted = ntfsNativeDeleteDir(current)
                        if (deleted) dirCache.remove(current) else ok = false
                    }
                    continue
                }
                // visited keeps a folder from being listed twice even if it shows up again.
                if (!visited.add(current)) continue
                stack.addLast(current to true)

                val children: List<NtfsFile> = listDir(current)
                for (child in children) {
                    val childPath = child.path
                    if (child.isDir) {
                        if (!visited.contains(childPath)) {
                            stack.addLast(childPath to false)
                        }
                    } else {
                        val deleted = ntfsNativeDeleteFile(childPath)
                        if (deleted) openFiles.remove(childPath) else ok = false
                    }
                }
            }
            return ok
        }
    }

    /**
     * Mounts lazily, but only after a successful init; returns true only when both initialized and
     * mounted are set.
     */
    private fun ensureMounted(): Boolean {
        if ((!initialized || !mounted) && initialized) mount()
        return mounted && initialized
    }

    /**
     * Tries the native expansion up to three times, then reinitializes the device whether it
     * worked or not. It returns only the expansion result; the init result is discarded.
     */
    suspend fun expand(): Boolean {
        if (!isDeviceOpen()) {
            reset(); return false
        }
        if (!isServiceRunning()) return false
        if (!ensureMounted()) return false

        var success = false
        for (i in 0..2) {
            success = ntfsNativeExpand()
            if (success) break
        }
        initialized = false
        mounted = false
        device?.let { init(it) }
        return success
    }

    /**
     * Like reset, but it doesn't release native file references or run HandleDeviceRemove.
     */
    fun clearState() {
        device = null
        initialized = false
        mounted = false
        openFiles.clear()
        dirCache.clear()
    }

    /**
     * Formats without needing a mounted volume, then reinitializes the device; the init result
     * doesn't affect the returned value.
     */
    suspend fun format(blockSize: Int, volumeName: String): Boolean {
        if (!isDeviceOpen()) {
            reset(); return false
        }
        if (!isServiceRunning()) return false

        // Trimmed first, then cut to 32 characters, with "USB Device" used when nothing remains.
        val name = volumeName.trim().take(32).ifEmpty { "USB Device" }

        // The partition-table layout is tried first; the plain layout runs only if that fails.
        val success = ntfsNativeFormat(name, blockSize, true) || ntfsNativeFormat(
            name, blockSize, false
        )

        mounted = false
        initialized = false
        device?.let { dev ->
            init(dev)
        }
        return success
    }

    /**
     * Stat values are left at 0 when the device, mount or worker check fails, and the native
     * result code is ignored.
     */
    private fun getFileStat(path: String): LongArray {
        val stat = LongArray(3)
        if (isDeviceOpen() && ensureMounted() && isServiceRunning()) {
            ntfsNativeGetFileStat(stat, path)
        }
        return stat
    }

    @SuppressLint("DiscouragedPrivateApi")
    fun FileDescriptor.getFileDescriptorNumber(): Int {
        // Reads the private int field "descriptor" of FileDescriptor by reflection.
        return try {
            val fdField = FileDescriptor::class.java.getDeclaredField("descriptor")
            fdField.isAccessible = true
            fdField.getInt(this)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            // If the field can't be read, the exception is reported to Crashlytics and -1, no
            // descriptor, is returned instead.
            -1
        }
    }
}
