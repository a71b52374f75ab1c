/*
 * Adapts a FAT volume on a block device to the BravaLor interface. Each operation runs on the
 * Dispatchers.IO context, calls a matching Fat function, and turns its Boolean, nullable or thrown
 * outcome into a ConversionResult. openFs must succeed first: it initialises the device, mounts
 * it, sets the open and mounted flags and adds the instance to BravaLor.mountedFileSystems, and
 * closeFs undoes all three. Most path operations refuse to run unless mounted. They then prefix a
 * slash, collapse repeated slashes, and for creation and moves call createDir so that missing
 * parent directories exist. Formatting sits in the companion and does not need a mounted instance.
 */
package app.fat

import com.torbera.filesystems.fs.fat.Fat
import com.torbera.filesystems.fs.fat.FatFile
import format.FormatListener
import bravalor.ConversionResult
import bravalor.BravaLor
import bravalor.BravaLor.FileSystemType
import bravalor.BravaLor.BravaLorStatus
import bravalor.UsbFile
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import storage.BlockDevice
import kotlin.time.Duration.Companion.milliseconds

/**
 * blockDevice is read only by openFs, which hands it to Fat.initDevice; every other member works
 * through Fat calls that take no device argument.
 */
class FatOp(private val blockDevice: BlockDevice,override val fileSystemType: FileSystemType) : BravaLor() {
    /**
     * The companion lets a device be formatted before any FatOp exists for it.
     */
    companion object {
        /**
         * Runs createFileSystemOp with the given parameters on the Dispatchers.IO context. No open or
         * mounted state of any FatOp instance is checked or changed.
         */
        suspend fun createFileSystem(
            blockDevice: BlockDevice,
            clusterSize: Int,
            volumeName: String,
            compatMode: Boolean,
            useBackup: Boolean? = false,
            fileSystemType: FileSystemType,
            listener: FormatListener? = null,
        ):ConversionResult<Unit>{
            return withContext(Dispatchers.IO){
                createFileSystemOp(
                    compatMode = compatMode,
                    useBackup = useBackup,
                    blockDevice = blockDevice,
                    volumeName = volumeName,
                    listener = listener,
                    fileSystemType = fileSystemType,
                    clusterSize = clusterSize
                )
            }
        }
    }
    /**
     * Both flags are volatile because the methods that read and write them can run on different
     * Dispatchers.IO threads. Volatile makes each write visible to other threads, but a check
     * followed by an action is still not atomic.
     */
    @Volatile
    private var open = false
    @Volatile
    private var mounted = false
    fun isOpen(): Boolean {
        return open
    }

    fun isMounted(): Boolean {
        return mounted
    }

    fun setOpen(value: Boolean) {
        open = value
    }

    fun setMounted(value: Boolean) {
        mounted = value
    }

    /**
     * A new FatFile describing "/" is built on every read; the zero modified time, size and
     * reference are fixed values, not read from the volume.
     */
    override val root: UsbFile
        get() = FatFile(
            filePath = "/",
            isDir = true,
            fileName = "/",
            modified = 0,
            size = 0,
            reference = 0
        )


    /**
     * Creates the directory and any missing ancestors by recursion through this same method. For
     * "a/b/c", p is "/a/b/c" and its parent "/a/b" is not a directory yet, so createDir("/a/b")
     * runs first. That call prefixes a slash to get "//a/b", which collapses back to "/a/b", and
     * it in turn handles "/a".
     */
    override suspend fun createDir(path: String):ConversionResult<Unit> {
        return withContext(Dispatchers.IO){
            try {
                if (!isMounted()){
                    return@withContext ConversionResult(
                        status = BravaLorStatus.FAILED,
                        errorMessage = "not mounted"
                    )
                }
                // The regex matches runs of two to ten slashes and replaces each run with one, so
                // "/" + "/x//y" becomes "/x/y".
                val path = "/"+path
                // collapse repeated slashes
                val p = path.replace(Regex("/{1,9}/"),"/")
                // An empty path or "/" reduces to "/" and is rejected, because the root cannot be
                // created.
                if (p == "/"){
                    return@withContext ConversionResult(
                        status = BravaLorStatus.FAILED,
                        errorMessage = "root path"
                    )
                }
                // For a top-level entry such as "/a" the parent is the empty string, so no parent
                // work happens.
                val parentDir = p.substringBeforeLast("/")
                if (!(parentDir.isEmpty() || parentDir == "/")) {
                    if (!isDirectory(parentDir)) {
                        // The ConversionResult of the parent call is not inspected; the returned
                        // status comes from Fat.createDir alone.
                        createDir(parentDir)
                    }
                }
                val res = Fat.createDir(p)
                if (res){
                    ConversionResult(
                        status = BravaLorStatus.SUCCESS,
                    )
                }else{
                    ConversionResult(
                        status = BravaLorStatus.FAILED,
                        errorMessage = "failed to create dir"
                    )
                }
            }catch (e:Exception){
                ConversionResult(
                    status = BravaLorStatus.FAILED,
                    errorMessage = e.message
                )
            }
        }
    }

    /**
     * Follows the same path normalisation and parent creation as createDir, but skips the root
     * check. sizeBytes is passed through unchanged to Fat.createFile.
     */
    override suspend fun createFile(path: String, sizeBytes: Long):ConversionResult<Unit> {
        return withContext(Dispatchers.IO){
            try {
                if (!isMounted()){
                    return@withContext ConversionResult(
                        status = BravaLorStatus.FAILED,
                        errorMessage = "not mounted"
                    )
                }
                val path = "/"+path
                // collapse repeated slashes
                val p = path.replace(Regex("/{1,9}/"),"/")
                val parentDir = p.substringBeforeLast("/")
                if (!(parentDir.isEmpty() || parentDir == "/")) {
                    if (!isDirectory(parentDir)) {
                        createDir(parentDir)
                    }
                }
                val res = Fat.createFile(p,sizeBytes)
                if (res){
                    ConversionResult(
                        status = BravaLorStatus.SUCCESS,
                    )
                }else{
                    ConversionResult(
                        status = BravaLorStatus.FAILED,
                        errorMessage = "failed to create file"
                    )
                }
            }catch (e:Exception){
                ConversionResult(
                    status = BravaLorStatus.FAILED,
                    errorMessage = e.message
                )
            }
        }
    }

    /**
     * Unlike the create, move and open methods, the path goes to Fat.delete as given, without a
     * leading slash added or slashes collapsed.
     */
    override suspend fun deleteDir(path: String):ConversionResult<Unit> {
        return withContext(Dispatchers.IO){
            try {
                if (!isMounted()){
                    return@withContext ConversionResult(
                        status = BravaLorStatus.FAILED,
                        errorMessage = "not mounted"
                    )
                }
                // The second argument is true here and false in deleteFile; it is the only
                // difference in the Fat call between the two.
                val result = Fat.delete(path,true)
                if (result){
                    ConversionResult(
                        status = BravaLorStatus.SUCCESS,
                    )
                }else{
                    ConversionResult(
                        status = BravaLorStatus.FAILED,
                        errorMessage = "failed to delete dir"
                    )
                }
            }catch (e:Exception){
                ConversionResult(
                    status = BravaLorStatus.FAILED,
                    errorMessage = e.message
                )
            }
        }
    }

    override suspend fun deleteFile(path: String):ConversionResult<Unit> {
        return withContext(Dispatchers.IO){
            try {
                if (!isMounted()){
                    return@withContext ConversionResult(
                        status = BravaLorStatus.FAILED,
                        errorMessage = "not mounted"
                    )
                }
                val result = Fat.delete(path,false)
                if (result){
                    ConversionResult(
                        status = BravaLorStatus.SUCCESS,
                    )
                }else{
                    ConversionResult(
                        status = BravaLorStatus.FAILED,
                        errorMessage = "failed to delete file"
                    )
                }
            }catch (e:Exception){
                ConversionResult(
                    status = BravaLorStatus.FAILED,
                    errorMessage = e.message
                )
            }
        }
    }

    /**
     * This has no mount check and returns getTotalSpaceOp's Long directly, with no
     * ConversionResult wrapping.
     */
    override suspend fun getTotalSpace():Long{
        return withContext(Dispatchers.IO){
            getTotalSpaceOp()
        }
    }

    override suspend fun getFileInfo(path: String):ConversionResult<UsbFile> {
        // These checks run before any mount check, and each one switches context on its own. A
        // path that is neither a directory nor a file fails here, before getFileInfoOp is reached.
        val isDir = this.isDirectory(path)
        val isFile = this.isFile(path)
        if (!isDir && !isFile){
            return ConversionResult(
                status = BravaLorStatus.FAILED,
                errorMessage = "File Not Found"
            )
        }
        // isDir tells getFileInfoOp which kind of entry to describe; a path that only passed
        // isFile reaches it with false.
        return withContext(Dispatchers.IO){
            getFileInfoOp(
                path = path,
                isDirectory = isDir
            )
        }
    }

    override suspend fun getVolumeName():String {
        return withContext(Dispatchers.IO){
            getVolumeNameOp()
        }
    }

    /**
     * Like getTotalSpace, this runs without a mount check and returns the raw value.
     */
    override suspend fun getFreeSpace():Long {
        return withContext(Dispatchers.IO){
            getFreeSpaceOp()
        }
    }

    /**
     * path is passed to Fat.listDir without normalisation. The entries are copied into a new
     * ArrayList because the declared result type is ArrayList.
     */
    override suspend fun listFiles(path: String):ConversionResult<ArrayList<UsbFile>> {
        return withContext(Dispatchers.IO){
            try {
                if (!isMounted()){
                    return@withContext ConversionResult(
                        status = BravaLorStatus.FAILED,
                        errorMessage = "not mounted"
                    )
                }
                val files = Fat.listDir(path)
                val arrayList = arrayListOf<UsbFile>()
                arrayList.addAll(files)
                ConversionResult(
                    status = BravaLorStatus.SUCCESS,
                    data = arrayList
                )
            }catch (e:Exception){
                ConversionResult(
                    status = BravaLorStatus.FAILED,
                    errorMessage = e.message
                )
            }
        }
    }

    /**
     * Normalises both paths, ensures the target's parent exists and then moves with Fat.rename.
     * For newPath "docs/x.txt" the parent is "/docs", so createDir("/docs") runs first. For
     * "x.txt" the parent is empty and that step is skipped.
     */
    override suspend fun moveFile(oldPath: String, newPath: String):ConversionResult<Unit> {
        return withContext(Dispatchers.IO){
            try {
                if (!isMounted()){
                    return@withContext ConversionResult(
                        status = BravaLorStatus.FAILED,
                        errorMessage = "not mounted"
                    )
                }
                val oldPath = "/"+oldPath
                val normOldPath = oldPath.replace(Regex("/{1,9}/"),"/")
                val newPath = "/"+newPath
                val normNewPath = newPath.replace(Regex("/{1,9}/"),"/")

                // make sure the target's parent directory exists
                val parentPath = normNewPath.substringBeforeLast("/")
                if (parentPath.isNotEmpty()){
                    // createDir runs even when the parent already exists, and its result is
                    // ignored, so rename is always attempted afterwards.
                    createDir(parentPath)
                }
                val result = Fat.rename(normOldPath,normNewPath)
                if (result){
                    ConversionResult(
                        status = BravaLorStatus.SUCCESS,
                    )
                }else{
                    ConversionResult(
                        status = BravaLorStatus.FAILED,
                        errorMessage = "failed to move file"
                    )
                }
            }catch (e:Exception){
                ConversionResult(
                    status = BravaLorStatus.FAILED,
                    errorMessage = e.message
                )
            }
        }
    }

    /**
     * Same steps as moveFile; only the failure message differs.
     */
    override suspend fun moveDirectory(oldPath: String, newPath: String):ConversionResult<Unit> {
        return withContext(Dispatchers.IO){
            try {
                if (!isMounted()){
                    return@withContext ConversionResult(
                        status = BravaLorStatus.FAILED,
                        errorMessage = "not mounted"
                    )
                }
                val oldPath = "/"+oldPath
                val normOldPath = oldPath.replace(Regex("/{1,9}/"),"/")
                val newPath = "/"+newPath
                val normNewPath = newPath.replace(Regex("/{1,9}/"),"/")

                // make sure the target's parent directory exists
                val parentPath = normNewPath.substringBeforeLast("/")
                if (parentPath.isNotEmpty()){
                    createDir(parentPath)
                }
                val result = Fat.rename(normOldPath,normNewPath)
                if (result){
                    ConversionResult(
                        status = BravaLorStatus.SUCCESS,
                    )
                }else{
                    ConversionResult(
                        status = BravaLorStatus.FAILED,
                        errorMessage = "failed to move directory"
                    )
                }
            }catch (e:Exception){
                ConversionResult(
                    status = BravaLorStatus.FAILED,
                    errorMessage = e.message
                )
            }
        }
    }

    /**
     * Fat.openFile signals failure with null, which maps to FAILED; a non-null result is returned
     * as the data.
     */
    override suspend fun openFile(path: String):ConversionResult<UsbFile> {
       return withContext(Dispatchers.IO){
           try {
               if (!isMounted()){
                   return@withContext ConversionResult(
                       status = BravaLorStatus.FAILED,
                       errorMessage = "not mounted"
                   )
               }
               val path = "/"+path
               val normPath = path.replace(Regex("/{1,9}/"),"/")
               val result = Fat.openFile(normPath)
               if (result != null){
                   ConversionResult(
                       status = BravaLorStatus.SUCCESS,
                       data = result
                   )
               }else{
                   ConversionResult(
                       status = BravaLorStatus.FAILED,
                       errorMessage = "failed to open file"
                   )
               }
           }catch (e:Exception){
               ConversionResult(
                   status = BravaLorStatus.FAILED,
                   errorMessage = e.message
               )
           }
       }
    }

    /**
     * Tries up to three times to initialise the device and mount it. If initialisation fails,
     * error is cleared and the next try starts at once. If mounting fails, closeFs resets the
     * state, error becomes "mount failed", and there is a 500 ms wait, even after the third failed
     * attempt. Example: a failed mount, then a failed init, then another failed init leaves error
     * empty, so the result reads "unknown error".
     */
    override suspend fun openFs(): ConversionResult<Unit> {
        return withContext(Dispatchers.IO){
            try {
                var tryCount = 0
                val maxTries = 3
                var error = ""
                // retry device init and mount, closing and waiting between failed mounts
                outer@ while (tryCount < maxTries){
                    setOpen(Fat.initDevice(blockDevice))
                    if (!isOpen()) {
                        error = ""
                        tryCount++
                        continue@outer
                    }
                    setMounted(Fat.mount())
                    if (isMounted()){
                        // The instance joins the shared registry only after a successful mount;
                        // closeFs removes it.
                        BravaLor.mountedFileSystems.add(this@FatOp)
                        break
                    }else{
                        error = "mount failed"
                        closeFs()
                        tryCount++
                        delay(500.milliseconds)
                    }
                }
                // Success is judged from the flags rather than the loop exit, so three failed
                // attempts fall through to FAILED.
                if (isOpen() && isMounted()) {
                    return@withContext ConversionResult(
                        status = BravaLorStatus.SUCCESS
                    )
                } else {
                    return@withContext ConversionResult(
                        status = BravaLorStatus.FAILED,
                        errorMessage = error.ifEmpty {
                            "unknown error"
                        }
                    )
                }
            }catch (e:Exception){
                ConversionResult(
                    status = BravaLorStatus.FAILED,
                    errorMessage = e.message
                )
            }
        }
    }

    /**
     * Unlike moveFile, rename does not create missing parent directories for the new name.
     */
    override suspend fun rename(oldName: String, newName: String):ConversionResult<Unit> {
        return withContext(Dispatchers.IO){
            try {
                if (!isMounted()){
                    return@withContext ConversionResult(
                        status = BravaLorStatus.FAILED,
                        errorMessage = "not mounted"
                    )
                }
                val oldName = "/"+oldName
                val normOldName = oldName.replace(Regex("/{1,9}/"),"/")
                val newName = "/"+newName
                val normNewName = newName.replace(Regex("/{1,9}/"),"/")
                val result = Fat.rename(normOldName,normNewName)
                if (result){
                    ConversionResult(
                        status = BravaLorStatus.SUCCESS,
                    )
                }else{
                    ConversionResult(
                        status = BravaLorStatus.FAILED,
                        errorMessage = "failed to rename"
                    )
                }
            }catch (e:Exception){
                ConversionResult(
                    status = BravaLorStatus.FAILED,
                    errorMessage = e.message
                )
            }
        }
    }

    /**
     * name goes to Fat.setVolumeName unchanged; this method does not check its length or
     * characters.
     */
    override suspend fun setVolumeName(name: String):ConversionResult<Unit> {
        return withContext(Dispatchers.IO){
            try {
                if (!isMounted()){
                    return@withContext ConversionResult(
                        status = BravaLorStatus.FAILED,
                        errorMessage = "not mounted"
                    )
                }
                val result = Fat.setVolumeName(name)
                if (result){
                    ConversionResult(
                        status = BravaLorStatus.SUCCESS,
                    )
                }else{
                    ConversionResult(
                        status = BravaLorStatus.FAILED,
                        errorMessage = "failed to set volume name"
                    )
                }
            }catch (e:Exception){
                ConversionResult(
                    status = BravaLorStatus.FAILED,
                    errorMessage = e.message
                )
            }
        }
    }

    /**
     * There is no mount check here or in isFile. getFileInfo and the create methods rely on these
     * two for their existence tests.
     */
    override suspend fun isDirectory(path: String):Boolean{
        return withContext(Dispatchers.IO){
            isDirectoryOp(path)
        }
    }

    override suspend fun isFile(path: String):Boolean {
        return withContext(Dispatchers.IO){
            isFileOp(path)
        }
    }

    /**
     * The ConversionResult from closeFs is discarded, so callers of close cannot see a failed
     * unmount.
     */
    override suspend fun close() {
        withContext(Dispatchers.IO){
            closeFs()
        }
    }

    /**
     * Requires a mounted volume; file.close() is called on the given UsbFile without checking that
     * Fat opened it.
     */
    override suspend fun closeFile(file: UsbFile):ConversionResult<Unit> {
        return withContext(Dispatchers.IO){
            try {
                if (!isMounted()){
                    return@withContext ConversionResult(
                        status = BravaLorStatus.FAILED,
                        errorMessage = "Not Mounted"
                    )
                }
                file.close()
                ConversionResult(
                    status = BravaLorStatus.SUCCESS,
                )
            }catch (
                e:Exception
            ){
                ConversionResult(
                    status = BravaLorStatus.FAILED,
                    errorMessage = e.message
                )
            }

        }
    }

    /**
     * Runs without a mount check, so openFs can call it after a failed mount. The flags are
     * cleared and the registry entry removed only after Fat.unmount returns. If unmount throws,
     * open, mounted and the registry entry stay as they were.
     */
    override suspend fun closeFs():ConversionResult<Unit> {
        return withContext(Dispatchers.IO){
            try {
                Fat.unmount()
                setOpen(false)
                setMounted(false)
                BravaLor.mountedFileSystems.remove(this@FatOp)
                ConversionResult(
                    status = BravaLorStatus.SUCCESS,
                )
            }catch (e:Exception){
                ConversionResult(
                    status = BravaLorStatus.FAILED,
                    errorMessage = e.message
                )
            }
        }
    }
}
