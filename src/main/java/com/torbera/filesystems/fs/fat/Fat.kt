/*
 * Keeps a single mounted FAT or exFAT volume behind a native library and tracks, on the Kotlin
 * side, the block device, initialized and mounted flags, open native file handles keyed by
 * normalized path, and a bounded set of known directory paths. Most public operations follow one
 * path: confirm the device is open (otherwise drop every reference), mount lazily, normalize the
 * path, call a native method, and turn any Throwable into FatNativeException. initDevice must
 * succeed before mount or ensureMounted can mount, and unmount or format clears the initialized
 * flag, so initDevice is needed again after them. The @Keep @JvmStatic block and sector methods,
 * seek and updateProgress are in the form used for calls from native code.
 */
package com.torbera.filesystems.fs.fat

import android.os.Debug
import androidx.annotation.Keep
import app.filesystem.utils.DefragProgressListener
import app.filesystem.utils.MIB
import app.resources.FatNativeException
import bravalor.BravaLor.FileSystemType
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import storage.BlockDevice

/**
 * All state lives in this one object, so only one device and volume are handled at a time. The
 * synchronized externals below lock on this object, so native calls run one at a time.
 */
@Suppress("KotlinJniMissingFunction")
object Fat {
    /**
     * Runs on first access to Fat, before any external function can be called.
     */
    init {
        System.loadLibrary("nativefs")
    }


    /**
     * Returns the native read count, or -1 when the device is closed, the volume can't be mounted
     * or no handle exists. A path missing from openFiles (for example after mount or unmount
     * cleared the map) makes the file reopen itself first. A zero fileReference afterwards means
     * there is still no usable handle.
     */
    fun readFile(file: FatFile, data: ByteArray, offset: Long): Int {
        if (!isDeviceOpen()) {
            clearReferences()
            return -1
        }

        if (!ensureMounted()) return -1

        if (!openFiles.containsKey(file.path)) {
            file.reopen()
        }

        if (file.fileReference == 0L) return -1

        try {
            // data.size is the requested length, so the whole buffer is one read starting at
            // offset in the file.
            return fatNativeReadFromFile(data, file.path, offset, data.size, file.fileReference)
        }catch (_:Throwable){
            throw FatNativeException()
        }
    }

    fun rename(oldPath: String, newPath: String): Boolean {
        if (!isDeviceOpen()) {
            clearReferences()
            return false
        }

        if (!ensureMounted()) return false

        // Both paths are normalized before the native call, and the same strings drive the cache
        // and handle updates below, so their keys match.
        val from = normalizePath(oldPath).trim()
        val to = normalizePath(newPath).trim()
        val renamed = try {
            fatNativeRename(from, to)
        }catch (_:Throwable){
            throw FatNativeException()
        }
        // Cached folders at or under the old path are gone, and open files there move to their
        // new paths.
        if (renamed) {
            dirCache.removeAll { it == from || it.startsWith("$from/") }
            // The "$from/" test keeps "/ab" from matching "/a". For example, with from "/a" and to
            // "/x", key "/a/b.txt" is re-keyed to "/x" + "/b.txt" = "/x/b.txt".
            openFiles.keys.filter { it == from || it.startsWith("$from/") }.forEach { key ->
                openFiles.remove(key)?.let { it.setPath(to + key.drop(from.length)); openFiles[it.path] = it }
            }
        }
        return renamed
    }

    fun setFileLength(file: FatFile, length: Long): Boolean {
        if (!isDeviceOpen()) {
            clearReferences()
            return false
        }

        if (!ensureMounted()) return false


        // Same handle check as readFile: reopen an untracked file, then give up on a zero
        // reference.
        if (!openFiles.containsKey(file.path)) {
            file.reopen()
        }

        if (file.fileReference == 0L) return false

        try{
            return fatNativeSetFileLength(file.fileReference, length)
        }catch (_:Throwable){
            throw FatNativeException()
        }
    }

    fun setVolumeName(name: String): Boolean {
        if (!isDeviceOpen()) {
            clearReferences()
            return false
        }

        if (!ensureMounted()) return false

        // take(11) counts characters, not encoded bytes. A name that is blank after trimming
        // becomes "USB Device".
        var cleanName = name.trim().take(11)
        if (cleanName.isEmpty()) cleanName = "USB Device"

        try{
            return fatNativeSetVolumeName(cleanName)
        }catch (_:Throwable){
            throw FatNativeException()
        }
    }

    fun unmount(): Boolean {
        if (!isDeviceOpen()) {
            return false
        }

        // Already unmounted counts as success. A false result means only that the device is not
        // open.
        if (!mounted) return true

        // Every tracked native handle is closed before the volume is unmounted, and the map is
        // emptied afterwards, so no handle outlives the mount.
        openFiles.values.forEach {
            if (it.fileReference != 0L)
                try {
                    fatNativeCloseFile(it.fileReference)
                }catch (_:Throwable){
                    throw FatNativeException()
                }
        }

        openFiles.clear()
        try{
            fatNativeUmount()
        }catch (_:Throwable){
            throw FatNativeException()
        }


        // The flags and cache are reset whatever fatNativeUmount returns. initialized is cleared
        // too, so ensureMounted will not remount until initDevice runs again.
        initialized = false
        mounted = false
        dirCache.clear()
        return true
    }

    /**
     * Retrieves the volume label/name as a UTF-8 String.
     *
     * @return The volume name, "USB Drive" if it is empty, or empty if mount fails.
     */
    fun getVolumeName(): String {
        if (!isDeviceOpen()) {
            clearReferences()
            return ""
        }


        if (!ensureMounted()) return ""

        // The native side writes the label into this 255-byte buffer and returns its byte length.
        // The bytes are decoded as UTF-8.
        val nameBytes = ByteArray(255)
        val length = try {
            fatNativeGetVolumeName(nameBytes)
        } catch (_: Throwable) {
            throw FatNativeException()
        }
        // A zero or negative length falls through to the "USB Drive" default, as does an empty
        // decode.
        if (length > 0) {
            val result = String(nameBytes, 0, length, Charsets.UTF_8)
            if (result.isEmpty()) return "USB Drive"
            return result
        }
        return "USB Drive"
    }

    /**
     * Returns total volume size in bytes.
     *
     * @return Total volume size in bytes, or `0L` if the device isn't initialized/mounted.
     */
    fun getVolumeSize(): Long {
        if (!isDeviceOpen()) {
            clearReferences()
            return 0L
        }

        if (!ensureMounted()) return 0L

        try {
            return fatNativeVolumeSize()
        }catch (_:Throwable){
            throw FatNativeException()
        }
    }

    fun writeFile(file: FatFile, data: ByteArray, offset: Long): Int {
        if (!isDeviceOpen()) {
            clearReferences()
            return -1
        }

        if (!ensureMounted()) return -1

        // Same handle check as readFile before the native write.
        if (!openFiles.containsKey(file.path)) {
            file.reopen()
        }

        if (file.fileReference == 0L) return -1

        try {
            // The whole buffer is written at offset, and the native count is returned unchanged.
            return fatNativeWriteToFile(data, file.path, offset, data.size, file.fileReference)
        }catch (_:Throwable){
            throw FatNativeException()
        }
    }

    /**
     * A size-capped hint list of directories. exists trusts a hit, and a miss falls back to a
     * parent listing.
     */
    fun addDirToCache(path: String) {
        // When maxDirs (500) entries are reached, the whole set is emptied rather than evicting
        // one entry. So the 501st distinct directory leaves a set of size 1.
        if (dirCache.size >= maxDirs) {
            dirCache.clear()
        }
        val normalizedPath = normalizePath(path)
        if (!dirCache.contains(normalizedPath)) {
            dirCache.add(normalizedPath)
        }
    }

    /**
     * Caches the parent folder of a file path. For "/a/b.txt" the last slash is at 2, so "/a" is
     * cached. For "/b.txt" it is at 0 and nothing is cached, since exists handles the root
     * separately.
     */
    fun cacheParentDir(path:String){
        val index = path.lastIndexOf("/")
        if (index > 1){
            addDirToCache(path.take(index))
        }

    }


    fun getAvailableSpace(): Long {
        if (!isDeviceOpen()) {
            clearReferences()
            return 0L
        }

        if (!ensureMounted()) return 0L

        try {
            return fatNativeAvailableSpace()
        }catch (_:Throwable){
            throw FatNativeException()
        }
    }

        fun defragmentFile(path: String, defragListener: DefragProgressListener?): Boolean {
            if (!isDeviceOpen()) {
                clearReferences()
                return false
            }

            if (!ensureMounted()) return false

            val normalizedPath = normalizePath(path)
            // The listener is stored before the native call so that updateProgress callbacks
            // during the defrag reach it. It stays set after the call returns.
            progressListener = defragListener

            try {
                return fatNativeDefragmentFile(normalizedPath)
            }catch (_:Throwable){
                throw FatNativeException()
            }
        }

    /**
     * No device or mount check here, and fatNativeCancelDefrag is not synchronized, so this can be
     * called while a defrag is running.
     */
    fun cancelDefrag() {
        try {
            fatNativeCancelDefrag()
        }catch (_:Throwable){
            throw FatNativeException()
        }
    }

        fun isDeviceOpen():Boolean{
            // A null device gives null == false, which is false, so a missing device counts as not
            // open.
            return device?.isClosed == false
        }

    fun closeFile(file: FatFile): Boolean {
        if (!isDeviceOpen()) {
            clearReferences()
            return false
        }

        // With no mounted volume there is no native handle to close, so this reports success
        // without a native call.
        if (!ensureMounted()) return true

        try {
           fatNativeCloseFile(file.fileReference)
        }catch (_:Throwable){
            throw FatNativeException()
        }
        // The native close result is not checked. The path entry is removed either way.
        openFiles.remove(file.path)
        return true
    }

    fun createDir(path: String): Boolean {
        if (!isDeviceOpen()) {
            clearReferences()
            return false
        }

        if (!ensureMounted()) return false

        val normalizedPath = normalizePath(path)

        val created = try {
            fatNativeCreateDir(normalizedPath)
        }catch (s:Throwable){
            throw FatNativeException()
        }

        if (created) {
            // A new directory is recorded at once, so exists(path, true) can answer from the
            // cache.
            addDirToCache(normalizedPath)
        }
        return created
    }

    fun createFile(path: String, size: Long): Boolean {
        if (!isDeviceOpen()) {
            clearReferences()
            return false
        }

        if (!ensureMounted()) return false

        val normalizedPath = normalizePath(path)

        // A path that is already tracked counts as created, and its size is not changed.
        if (openFiles.containsKey(normalizedPath)) return true

        val fileRef = try {
            fatNativeCreateFile(normalizedPath, size)
        }catch (_:Throwable){
            throw FatNativeException()
        }
        // A zero reference means the native create failed. Otherwise the new handle is tracked as
        // an open file, with a modified time of 0 instead of one read back from disk.
        if (fileRef != 0L) {
            val name = normalizedPath.substringAfterLast("/")
            openFiles[normalizedPath] = FatFile(
                fileName = name, isDir = false, size = size, modified = 0, filePath = normalizedPath, reference = fileRef
            )
            // Cache parent dir for existence checks
            cacheParentDir(normalizedPath)
            return true
        }
        return false
    }


    fun delete(path: String, recursive:Boolean): Boolean {
        if (!isDeviceOpen()) {
            clearReferences()
            return false
        }

        if (!ensureMounted()) return false

        val normalizedPath = normalizePath(path)
        if (!recursive) {
            val deleted = try {
                fatNativeDelete(normalizedPath)
            } catch (e: Throwable) {
                throw FatNativeException()
            }
            // An empty folder can be deleted this way too, so it leaves the dir cache as well.
            if (deleted) {
                openFiles.remove(normalizedPath)
                dirCache.remove(normalizedPath)
            }
            return deleted
        }

        // A recursive delete runs as an iterative post-order walk. A false entry means "expand
        // this folder", a true entry means "delete this folder now". Files are deleted as soon as
        // their folder is listed. For /a holding file f and folder d with file g: expanding /a
        // pushes (/a,true), deletes /a/f and pushes (/a/d,false). Expanding /a/d pushes
        // (/a/d,true) and deletes /a/d/g. Then /a/d is deleted, then /a.
        val stack = ArrayDeque<Pair<String, Boolean>>()
        val visitedExpansion = HashSet<String>()
        // A failed delete clears this flag, but the walk goes on and still tries the remaining
        // entries and the parent folders.
        var allSuccessful = true

        // Start traversal from the target path
        stack.add(normalizedPath to false)

        while (stack.isNotEmpty()) {
            val (currentPath, isProcessingPhase) = stack.removeLast()

            if (isProcessingPhase) {
                if (currentPath == normalizedPath && stack.isNotEmpty()) continue

                val deleted = try {
                    fatNativeDelete(currentPath)
                } catch (e: Throwable) {
                    throw FatNativeException()
                }
                if (deleted) {
                    dirCache.remove(currentPath)
                } else {
                    allSuccessful = false
                }
            } else {
                // A folder's delete marker is pushed before its children, so it sits under them on
                // the stack and is popped only after they are done.
                if (visitedExpansion.add(currentPath)) {
                    stack.add(currentPath to true)
                    val entries = listDir(currentPath)
                    for (entry in entries) {
                        val entryPath = entry.path
                        if (entry.isDir) {
                            if (!visitedExpansion.contains(entryPath)) {
                                stack.add(entryPath to false)
                            }
                        } else {
                            val deleted = try {
                                fatNativeDelete(entryPath)
                            } catch (e: Throwable) {
                                throw FatNativeException()
                            }
                            if (deleted) {
                                openFiles.remove(entryPath)
                            } else {
                                allSuccessful = false
                            }
                        }
                    }
                }
            }
        }
        return allSuccessful
    }


    fun ensureMounted(): Boolean {
        // A mount is attempted only when the device was initialized. An uninitialized device stays
        // unmounted here, and the caller gets false.
        if (!initialized || !mounted) {
            if(initialized){
                mount()
            }
        }
       return mounted && initialized
    }

    /**
     * Unlike clearReferences, this drops the Kotlin-side references without any native call for
     * the tracked handles.
     */
    fun reset() {
        // Force cleanup of all static references
        device = null
        initialized = false
        mounted = false
        openFiles.clear()
        dirCache.clear()

    }

    /**
     * Formats the block device with the given file system type.
     *
     * @return true on success, false on failure
     */
    fun format(type: FileSystemType, clusterSize: Int, name: String):Boolean{
        if (!isDeviceOpen()) {
            clearReferences()
            return false
        }

        // Sanitize volume name (at most 11 chars)
        var volume = name.trim().take(11)
        if (volume.isEmpty())
            volume = "USB Device"
        // FAT, FAT12 and FAT16 all map to native type 0, FAT32 to 1 and EXFAT to 2. Any other type
        // returns false before anything is unmounted.
        val fsType = when (type) {
            FileSystemType.FAT,
            FileSystemType.FAT12,
            FileSystemType.FAT16 -> 0
            FileSystemType.FAT32 -> 1
            FileSystemType.EXFAT -> 2
            else -> return false
        }
        // A mounted volume is unmounted first, so its open handles are closed before the format.
        unmount()
        val formatted = try {
            // clusterSize is passed unchanged as the native clusterSizeSectors argument.
            fatNativeFormat(volume, fsType, clusterSize)
        }catch (_:Throwable){
            throw FatNativeException()
        }
        // Reset state and re-initialize the device
        mounted = false
        initialized = false
        // The same device is initialized again but not mounted. The next operation mounts it
        // lazily through ensureMounted. initDevice's result is not part of the return value.
        device?.let { initDevice(it) }
        return formatted
    }

    fun getDevice(): BlockDevice? {
        if (device == null || device!!.isClosed) {
            return null
        }
        return device
    }

    /**
     * Wipes a given range on the block device by writing zeros.
     *
     * @param offsetBytes Byte offset on the block device to start wiping.
     * @param sectorCount Number of sectors to wipe starting from offset.
     * @return The number of bytes written (at most Int.MAX_VALUE), or a negative value on error.
     */
    @Keep
    @JvmStatic
    fun clearSectors(offsetBytes: Long, sectorCount: Int):Int {
        if (!isDeviceOpen()) {
            return -1
        }

        try {
            val dev = device ?: return -1
            val blockSize = dev.blockSize
            val maxPerWrite = MIB
            // The device is zeroed in chunks of at most MIB bytes, each a whole number of blocks.
            // With sectorsPerChunk 2048 and sectorCount 5000, the writes are 2048, 2048 and 904
            // sectors.
            val sectorsPerChunk = maxPerWrite / blockSize

            // The buffer is sized for one chunk, or less when the wipe is smaller, and reused for
            // every write. A negative sectorCount makes the size negative, which throws and
            // returns -1. Zero writes nothing and returns 0.
            val zeros = ByteArray(minOf(sectorsPerChunk, sectorCount) * blockSize) // reusable zero buffer

            var sectorsRemaining = sectorCount
            var currentOffset = offsetBytes
            var totalWritten = 0L

            while (sectorsRemaining > 0) {
                val writeSectors = minOf(sectorsPerChunk, sectorsRemaining)
                val writeBytes = writeSectors * blockSize

                val written = dev.write(
                    offset = currentOffset,
                    data = zeros,
                    offsetInBuffer = 0,
                    size = writeBytes,
                    random = false
                )
                // A negative device result is returned at once as the error, and earlier chunks
                // stay written.
                if (written < 0) {
                    return written
                }

                totalWritten += written
                sectorsRemaining -= writeSectors
                currentOffset += writeBytes
            }

            // The byte total is clamped to Int.MAX_VALUE to fit the native Int return.
            return minOf(totalWritten, Int.MAX_VALUE.toLong()).toInt()
        } catch (_: Exception) {
            return -1
        }
    }

    fun getFileStat(path: String): LongArray {
        // The native side fills slot 0 with the size and slot 1 with the modified time, as
        // openFile reads them. The path is passed as given, so callers normalize it. When the
        // device is closed or unmounted, both slots stay 0.
        val result = LongArray(2)
        if (isDeviceOpen() && ensureMounted()) {
            try {
                fatNativeGetFileStat(result, path)
            }catch (_:Throwable){
                throw FatNativeException()
            }
        }
        return result
    }

    /**
     * Returns the live map, so changes made by callers affect Fat's tracking.
     */
    fun getOpenFiles():ConcurrentHashMap<String,FatFile> = openFiles



    /**
     * Runs whenever a closed device is found. Each handle is released with
     * fatNativeClearFileReference, not closed, and then the device, flags and cache are all
     * dropped.
     */
    fun clearReferences() {
        openFiles.values.forEach {
            if (it.fileReference != 0L)
                try {
                    fatNativeClearFileReference(it.fileReference)
                }catch (_:Throwable){
                    throw FatNativeException()
                }
        }
        openFiles.clear()
        device = null
        initialized = false
        mounted = false
        dirCache.clear()
    }

    fun initDevice(blockDevice: BlockDevice): Boolean {
        // Any mounted volume on the previous device is unmounted first, which closes its handles.
        if(mounted)unmount()

        device = blockDevice
        if(!isDeviceOpen()){
            clearReferences()
            return false
        }
        mounted = false

        initialized =try {
            // Block size and sector count are read back from the device just assigned. Only
            // initialization happens here, and mounting is left to mount or ensureMounted.
            fatNativeInitJni(getBlockSize(), getSectorCount())
        }catch (_:Throwable){
            throw FatNativeException()
        }

        openFiles.clear()
        dirCache.clear()
        return initialized
    }

    fun exists(path: String, isDir:Boolean): Boolean {
        if (!isDeviceOpen()) {
            clearReferences()
            return false
        }

        if (!ensureMounted()) return false

        val normalizedPath = normalizePath(path)

        // 1. Check directory cache
        if (dirCache.contains(normalizedPath) && isDir) return true

        // 2. Check open files cache
        if (openFiles.containsKey(normalizedPath) && !isDir) return true

        // 3. Check if it's the root directory
        if (normalizedPath == "/") return true

        // 4. Check parent directory listing
        val parentPath = normalizedPath.substringBeforeLast("/")
        val parentList = listDir(parentPath.ifEmpty { "/" })

        // The name is compared ignoring case. A directory found this way is cached even when a
        // file was asked for, and it is added directly rather than through addDirToCache.
        val file = parentList.firstOrNull { it.path.equals(normalizedPath, true) }
        if (file != null) {
            if(file.isDir)
                dirCache.add(normalizedPath)
            if(( isDir && file.isDir) || (!isDir && !file.isDir)) {
                return true
            }
        }
        return false
    }

    fun isFragmented(path: String): Boolean {
        if (!isDeviceOpen()) {
            clearReferences()
            return false
        }

        if (!ensureMounted()) return false

        val cleanPath = normalizePath(path)

        try {
            return fatNativeIsFileFragmented(cleanPath)
        }catch (_:Throwable){
            throw FatNativeException()
        }
    }

    fun listDir(path: String): ArrayList<FatFile> {
        val result = ArrayList<FatFile>()
        if (!isDeviceOpen()) {
            clearReferences()
            return result
        }

        if (!ensureMounted()) return result

        val normalizedPath = normalizePath(path)

        val temp = mutableListOf<FatFile>()

        // The native side appends entries to temp and returns a count. A negative count means
        // failure and yields an empty list, which callers can't tell apart from an empty folder.
        val count = try {
            fatNativeListDir(temp, normalizedPath)
        }catch(s:Throwable){
            throw FatNativeException()
        }
        if (count >= 0) {
            // Cache this as a valid directory
            addDirToCache(normalizedPath)

            temp.forEach { fileData ->
                val fullPath = normalizePath("$normalizedPath/${fileData.fileName}")
                fileData.setPath(fullPath)

                result.add(
                    fileData
                )
            }
        }
        return result
    }

    fun mount(): Boolean {
        if (!isDeviceOpen()) {
            clearReferences()
            return false
        }

        if (mounted) return true


        if (!initialized) return false


        // Handles tracked from before are dropped without being closed, and the folder cache
        // restarts on each mount.
        mounted = try {
            fatNativeMount()
        }catch (_:Throwable){
            throw FatNativeException()
        }
        openFiles.clear()
        dirCache.clear()
        return mounted
    }


        /**
     * Normalize on-disk path
     */
    fun normalizePath(path: String): String {
        // For example, "dir\sub//f/" becomes "/dir\sub//f/", then "/dir/sub/f/", then
        // "/dir/sub/f". An empty string becomes "/".
        return ("/" + path)               // always leading slash
            .replace(Regex("\\\\+|/+"), "/")  // unify separators and collapse repeated ones
            .let {
                if (it != "/" && it.endsWith("/")) it.dropLast(1) else it
            }   // remove trailing slash (except root)
    }


    fun openFile(path: String): FatFile? {
        if (!isDeviceOpen()) {
            clearReferences()
            return null
        }

        if (!ensureMounted()) return null

        val normalizedPath = normalizePath(path)
        // A tracked path returns its existing FatFile, so repeated opens share one native handle.
        openFiles[normalizedPath]?.let { return it }

        val fileRef = try {
            fatNativeOpenFile(normalizedPath)
        }catch (_:Throwable){
            throw FatNativeException()
        }


        if (fileRef != 0L) {
            // Size and modified time come from a separate stat call after a successful open.
            val stats = getFileStat(normalizedPath)
            val name = normalizedPath.substringAfterLast("/")
            val file = FatFile(
                fileName = name, isDir = false, size = stats[0], modified = stats[1], filePath = normalizedPath, reference = fileRef
            )
            openFiles[normalizedPath] = file
            cacheParentDir(normalizedPath)
            return file
        }
        return null
    }

        /**
         * Keyed by normalized path. Each FatFile holds the native handle that closeFile, unmount
         * and clearReferences release.
         */
        private val openFiles = ConcurrentHashMap<String, FatFile>()
        private var device: BlockDevice? = null
        /**
         * Insertion-ordered set of normalized directory paths. It is emptied at maxDirs, on mount
         * and whenever the state is reset.
         */
        private val dirCache = LinkedHashSet<String>(250)
        private val maxDirs: Int = 500
        private var mounted:Boolean = false
        private var initialized: Boolean = false
        /**
         * Written and read only by seek. readData and writeData take explicit offsets.
         */
        private var position:Long = 0

        /**
         * Set by defragmentFile and read by updateProgress.
         */
        private var progressListener:DefragProgressListener? = null


        @Keep
        @JvmStatic
        fun printMemory(str: String?) {
            if(!isDeviceOpen()) return
            Debug.getNativeHeapSize()
            Debug.getNativeHeapFreeSize()
        }

        @JvmStatic
        fun init(){

        }

        @JvmStatic
        fun release(){

        }

        /**
         * Reads data from the device at the specified offset.
         *
         * @param offset The byte offset to read from.
         * @param buffer The buffer to read data into.
         * @param length The number of bytes to read.
         * @return The number of bytes read, or -1 on error.
         */
        @Keep
        @JvmStatic
        fun readData(offset: Long, buffer: ByteArray, length: Int):Int {
            if (!isDeviceOpen()) {
                return -1
            }

            try {
                val dev = device ?: return -1
                // Validate read request
                if (offset < 0 || length < 0 || offset + length > dev.size) {
                    throw IOException("Invalid read: offset=$offset, length=$length, deviceSize=${dev.size}")
                }

                if (length == 0) return 0

                // Data always lands at the start of buffer.
                val readCount = dev.read(
                    offset = offset,
                    data = buffer,
                    offsetInBuffer = 0,
                    size = length,
                )

                // A short read counts as failure, so callers get either the full length or -1,
                // never a partial count.
                if (readCount != length) {
                    throw IOException("Direct read failed: expected $length, got $readCount")
                }

                return readCount
            } catch (e: Exception) {
                return -1
            }
        }


        // ----------------------------
        // Data functions
        // ----------------------------
        @Keep
        @JvmStatic
        fun writeData(offset: Long, buffer: ByteArray, length: Int):Int {
            if (!isDeviceOpen()) {
                return -1
            }

            try {
                val dev = device ?: return -1
                // Validate write request
                if (offset < 0 || length < 0 || offset + length > dev.size) {
                    throw IOException("Invalid write: offset=$offset, length=$length, deviceSize=${dev.size}")
                }

                if (length == 0) return 0

                var writtenCount = dev.write(
                    offset = offset,
                    data = buffer,
                    offsetInBuffer = 0,
                    size = length,
                    random = false
                )

                // A short write also returns -1, even though some bytes may already be on the
                // device.
                if (writtenCount != length) {
                    throw IOException("Direct write failed: expected $length, got $writtenCount")
                }

                return writtenCount
            } catch (e: Exception) {
                return -1
            }
        }


        @Keep
        @JvmStatic
        fun seek(offset: Long, whence: Int): Long {
            // whence 0 sets position to offset, 1 adds offset to it, and 2 subtracts offset from
            // the device size. So offset 512 on a 4096-byte device gives 3584. With no device,
            // size 0 is used, and any other whence leaves position unchanged.
            position = when(whence){
                2 -> (device?.size ?: 0L) - offset // from end
                0 -> offset // from start
                1 -> offset + position // from current position
                else -> position
            }
            return position
        }


        @Keep
        @JvmStatic
        fun getBlockSize(): Int {
            // -1 when no device is set. initDevice passes this value to fatNativeInitJni.
            return device?.blockSize ?: -1
        }

        @Keep
        @JvmStatic
        fun getSectorCount(): Long {
            return device?.sectorCount ?: -1
        }

        @Keep
        @JvmStatic
        fun updateProgress(value: Float) {
            // Does nothing when no listener was registered through defragmentFile.
            progressListener?.onProgress(value)
        }


        // ------------------------
        // Native methods
        // ------------------------
        @Keep
        @Synchronized
        @JvmStatic
        external fun fatNativeInitJni(blockSize:Int, sectorCount: Long): Boolean

        @Keep
        @Synchronized
        @JvmStatic
        external fun fatNativeMount(): Boolean

        @Keep
        @Synchronized
        @JvmStatic
        external fun fatNativeUmount(): Boolean

        @Keep
        @Synchronized
        @JvmStatic
        external fun fatNativeFormat(label: String, fsType: Int, clusterSizeSectors: Int): Boolean

        /**
         * Fills result with FatFile entries whose names listDir later turns into full paths, and
         * returns the count, which is negative on failure.
         */
        @Keep
        @Synchronized
        @JvmStatic
        external fun fatNativeListDir(result: MutableList<FatFile>, path: String): Int

        /**
         * Returns a native file handle, where 0 means failure.
         */
        @Keep
        @Synchronized
        @JvmStatic
        external fun fatNativeCreateFile(path: String, size: Long): Long

        @Keep
        @Synchronized
        @JvmStatic
        external fun fatNativeOpenFile(path: String): Long

        @Keep
        @Synchronized
        @JvmStatic
        external fun fatNativeCloseFile(fileRef: Long): Boolean

        @Keep
        @Synchronized
        @JvmStatic
        external fun fatNativeReadFromFile(
            data: ByteArray, path: String, offset: Long, size: Int, fileRef: Long
        ): Int

        @Keep
        @Synchronized
        @JvmStatic
        external fun fatNativeWriteToFile(
            data: ByteArray, path: String, offset: Long, size: Int, fileRef: Long
        ): Int

        @Keep
        @Synchronized
        @JvmStatic
        external fun fatNativeDelete(path: String): Boolean

        @Keep
        @Synchronized
        @JvmStatic
        external fun fatNativeRename(oldPath: String, newPath: String): Boolean

        @Keep
        @Synchronized
        @JvmStatic
        external fun fatNativeCreateDir(path: String): Boolean

        /**
         * Used by clearReferences, in place of a close, once the device is gone.
         */
        @Keep
        @Synchronized
        @JvmStatic
        external fun fatNativeClearFileReference(fileHandle: Long)

        @Keep
        @Synchronized
        @JvmStatic
        external fun fatNativeAvailableSpace(): Long

        @Keep
        @Synchronized
        @JvmStatic
        external fun fatNativeVolumeSize(): Long

        @Keep
        @Synchronized
        @JvmStatic
        external fun fatNativeIsExist(path: String, isDir: Boolean): Boolean

        @Keep
        @Synchronized
        @JvmStatic
        external fun fatNativeIsFileFragmented(path: String): Boolean

        @Keep
        @Synchronized
        @JvmStatic
        external fun fatNativeDefragmentFile(path: String): Boolean

        /**
         * Left unsynchronized, so it does not wait on the object lock that fatNativeDefragmentFile
         * holds while it runs.
         */
        @Keep
        @JvmStatic
        external fun fatNativeCancelDefrag()

        /**
         * Writes the size into result[0] and the modified time into result[1].
         */
        @Keep
        @Synchronized
        @JvmStatic
        external fun fatNativeGetFileStat(result: LongArray, path: String): Int

        @Keep
        @Synchronized
        @JvmStatic
        external fun fatNativeGetVolumeName(buffer: ByteArray): Int

        @Keep
        @Synchronized
        @JvmStatic
        external fun fatNativeSetVolumeName(name: String): Boolean

        @Keep
        @Synchronized
        @JvmStatic
        external fun fatNativeSetFileLength(fileRef: Long, length: Long): Boolean

}
