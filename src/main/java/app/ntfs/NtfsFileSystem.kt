/*
 * Adapts the Ntfs library's calls to the BravaLor file-system contract, running each call on the
 * IO dispatcher and wrapping outcomes in ConversionResult instead of throwing. openFs must succeed
 * first: it initialises Ntfs with the block device, mounts, sets the volatile available and
 * mounted flags and registers the instance in openFileSystems(). closeFs undoes all three steps.
 * Most mutating and listing calls check mounted and turn exceptions into FAILED results carrying
 * the exception message. openFile and the create, move and rename calls normalise paths by
 * prefixing a slash and collapsing doubled slashes, and the create and move calls make missing
 * parent directories first through createDir.
 */
package app.ntfs

import android.app.Application
import com.torbera.filesystems.fs.ntfs.Ntfs
import com.torbera.filesystems.fs.ntfs.NtfsFile
import bravalor.ConversionResult
import bravalor.BravaLor
import bravalor.UsbFile
import garvotor.ImageReport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.delay
import storage.BlockDevice
import kotlin.time.Duration.Companion.milliseconds

/**
 * Ntfs calls other than init take no reference to this instance or its device, so blockDevice
 * matters only when openFs runs.
 */
class NtfsFileSystem(
    var blockDevice: BlockDevice,
    override val fileSystemType: BravaLor.FileSystemType,
) : BravaLor() {

    /**
     * Builds a new NtfsFile on each read, flagged as a directory with path "/" and zero in the
     * three numeric fields; it neither consults Ntfs nor checks mounted.
     */
    override val root: UsbFile
        get() = NtfsFile("/", true, "/", 0L, 0L, 0L)

    /**
     * Set from Ntfs.init's result on each openFs attempt and cleared by closeFs; volatile, so a
     * read on another thread sees the latest write.
     */
    @Volatile
    var available = false

    /**
     * Gate for most operations below: it becomes true only after Ntfs.mount succeeds in openFs,
     * and closeFs resets it.
     */
    @Volatile
    var mounted = false

    override suspend fun openFile(path: String): ConversionResult<UsbFile> =
        withContext(Dispatchers.IO) {
            if (!mounted) return@withContext ConversionResult(BravaLor.BravaLorStatus.FAILED, message = "not mounted")
            try {
                // Prefixing a slash makes the path absolute, and the regex replaces each run of
                // two to ten slashes with one. So "docs//a.txt" becomes "/docs/a.txt", and "/docs"
                // first becomes "//docs" and then "/docs".
                val cleanPath = "/$path".replace("/{1,9}/".toRegex(), "/")
                val file = Ntfs.openFile(cleanPath)
                // A null from Ntfs.openFile becomes a FAILED result rather than an exception.
                file?.let {
                    ConversionResult(BravaLor.BravaLorStatus.SUCCESS, it)
                } ?: ConversionResult(BravaLor.BravaLorStatus.FAILED, message = "failed to open file")
            } catch (e: Exception) {
                // Any exception, including one from the regex step, is reported as FAILED with its
                // message, which may be null.
                ConversionResult(BravaLor.BravaLorStatus.FAILED, message = e.message)
            }
        }

    /**
     * The path is passed unnormalised and without the mounted check; this method differs from
     * isFile only by the flag it passes to Ntfs.exists.
     */
    override suspend fun isDirectory(path: String): Boolean =
        withContext(Dispatchers.IO) {
            Ntfs.exists(path, true)
        }

    override suspend fun isFile(path: String): Boolean =
        withContext(Dispatchers.IO) {
            Ntfs.exists(path, false)
        }

    override suspend fun createDir(path: String): ConversionResult<Unit> =
        withContext(Dispatchers.IO) {
            if (!mounted) return@withContext ConversionResult(BravaLor.BravaLorStatus.FAILED, message = "not mounted")
            try {
                val cleanPath = "/$path".replace("/{1,9}/".toRegex(), "/")
                // An empty or slash-only path cleans to "/", which is refused rather than passed
                // to Ntfs.
                if (cleanPath == "/") return@withContext ConversionResult(BravaLor.BravaLorStatus.FAILED, message = "root path")
                // For "/a/b/c" the parent is "/a/b"; for a top-level "/a" it is empty, so no
                // parent work is done.
                val parent = cleanPath.substringBeforeLast("/")
                if (parent.isNotEmpty() && parent != "/" && !isDirectory(parent)) {
                    // Recursion walks up until an existing directory or a top-level path is
                    // reached, then creates each level on the way back down. The result of each
                    // recursive call is ignored, so the final Ntfs.createDir decides the outcome.
                    createDir(parent)
                }
                if (Ntfs.createDir(cleanPath)) {
                    ConversionResult(BravaLor.BravaLorStatus.SUCCESS)
                } else {
                    ConversionResult(BravaLor.BravaLorStatus.FAILED, message = "failed to create dir")
                }
            } catch (e: Exception) {
                ConversionResult(BravaLor.BravaLorStatus.FAILED, message = e.message)
            }
        }

    override suspend fun createFile(path: String, sizeBytes: Long): ConversionResult<Unit> =
        withContext(Dispatchers.IO) {
            if (!mounted) return@withContext ConversionResult(BravaLor.BravaLorStatus.FAILED, message = "not mounted")
            try {
                val cleanPath = "/$path".replace("/{1,9}/".toRegex(), "/")
                val parent = cleanPath.substringBeforeLast("/")
                // Same parent handling as createDir, so creating "/x/y/f.bin" first makes "/x" and
                // "/x/y" when they are missing.
                if (parent.isNotEmpty() && parent != "/" && !isDirectory(parent)) {
                    createDir(parent)
                }
                if (Ntfs.createFile(cleanPath, sizeBytes)) {
                    ConversionResult(BravaLor.BravaLorStatus.SUCCESS)
                } else {
                    ConversionResult(BravaLor.BravaLorStatus.FAILED, message = "failed to create file")
                }
            } catch (e: Exception) {
                ConversionResult(BravaLor.BravaLorStatus.FAILED, message = e.message)
            }
        }

    override suspend fun listFiles(path: String): ConversionResult<ArrayList<UsbFile>> =
        withContext(Dispatchers.IO) {
            if (!mounted) return@withContext ConversionResult(BravaLor.BravaLorStatus.FAILED, message = "not mounted")
            try {
                // Unlike the create and move calls, this path is not normalised.
                val list = Ntfs.listDir(path)
                // Copies the entries from Ntfs into a new ArrayList to match the declared return
                // type.
                ConversionResult(BravaLor.BravaLorStatus.SUCCESS, ArrayList<UsbFile>().apply { addAll(list) })
            } catch (e: Exception) {
                ConversionResult(BravaLor.BravaLorStatus.FAILED, message = e.message)
            }
        }

    override suspend fun getVolumeName(): String =
        withContext(Dispatchers.IO) {
            // No mounted check and no try here, so an exception from Ntfs reaches the caller.
            Ntfs.getVolumeName()
        }

    override suspend fun setVolumeName(name: String): ConversionResult<Unit> =
        withContext(Dispatchers.IO) {
            if (!mounted) return@withContext ConversionResult(BravaLor.BravaLorStatus.FAILED, message = "not mounted")
            try {
                if (Ntfs.setVolumeName(name)) {
                    ConversionResult(BravaLor.BravaLorStatus.SUCCESS)
                } else {
                    ConversionResult(BravaLor.BravaLorStatus.FAILED, message = "failed to set volume name")
                }
            } catch (e: Exception) {
                ConversionResult(BravaLor.BravaLorStatus.FAILED, message = e.message)
            }
        }

    /**
     * The path is used as given, without normalising. isDirectory and isFile each switch context on
     * their own before the result is built.
     */
    override suspend fun getFileInfo(path: String): ConversionResult<UsbFile> {
        val isDir = isDirectory(path)
        val isFile = isFile(path)
        // When both checks are false the path is reported as not found; no mounted check is made
        // first.
        if (!isDir && !isFile) {
            return ConversionResult(BravaLor.BravaLorStatus.FAILED, message = "File Not Found")
        }
        return withContext(Dispatchers.IO) {
            // The name is the text after the last slash, so "/docs/a.txt" gives "a.txt" and a path
            // ending in a slash gives an empty name.
            ConversionResult(BravaLor.BravaLorStatus.SUCCESS, NtfsFile(path.substringAfterLast("/"), isDir, path, 0L, 0L, 0L))
        }
    }

    override suspend fun moveFile(oldPath: String, newPath: String): ConversionResult<Unit> =
        withContext(Dispatchers.IO) {
            if (!mounted) return@withContext ConversionResult(BravaLor.BravaLorStatus.FAILED, message = "not mounted")
            try {
                val s = "/$oldPath".replace("/{1,9}/".toRegex(), "/")
                val d = "/$newPath".replace("/{1,9}/".toRegex(), "/")
                val parent = d.substringBeforeLast("/")
                // createDir is called even when the parent exists, and its result is ignored, so
                // the rename's own result decides success. A top-level destination such as "/b"
                // has an empty parent and skips this step.
                if (parent.isNotEmpty()) createDir(parent)
                if (Ntfs.renameFile(s, d)) {
                    ConversionResult(BravaLor.BravaLorStatus.SUCCESS)
                } else {
                    ConversionResult(BravaLor.BravaLorStatus.FAILED, message = "failed to move file")
                }
            } catch (e: Exception) {
                ConversionResult(BravaLor.BravaLorStatus.FAILED, message = e.message)
            }
        }

    override suspend fun moveDirectory(oldPath: String, newPath: String): ConversionResult<Unit> =
        withContext(Dispatchers.IO) {
            if (!mounted) return@withContext ConversionResult(BravaLor.BravaLorStatus.FAILED, message = "not mounted")
            try {
                val s = "/$oldPath".replace("/{1,9}/".toRegex(), "/")
                val d = "/$newPath".replace("/{1,9}/".toRegex(), "/")
                val parent = d.substringBeforeLast("/")
                if (parent.isNotEmpty()) createDir(parent)
                // Makes the same renameFile call as moveFile; only the failure message differs.
                if (Ntfs.renameFile(s, d)) {
                    ConversionResult(BravaLor.BravaLorStatus.SUCCESS)
                } else {
                    ConversionResult(BravaLor.BravaLorStatus.FAILED, message = "failed to move dir")
                }
            } catch (e: Exception) {
                ConversionResult(BravaLor.BravaLorStatus.FAILED, message = e.message)
            }
        }

    override suspend fun deleteFile(path: String): ConversionResult<Unit> =
        withContext(Dispatchers.IO) {
            if (!mounted) return@withContext ConversionResult(BravaLor.BravaLorStatus.FAILED, message = "not mounted")
            try {
                // The path goes to Ntfs as given, without normalising; the false flag here is the
                // only difference from deleteDir, which passes true.
                if (Ntfs.deletePath(path, false)) {
                    ConversionResult(BravaLor.BravaLorStatus.SUCCESS)
                } else {
                    ConversionResult(BravaLor.BravaLorStatus.FAILED, message = "failed to delete file")
                }
            } catch (e: Exception) {
                ConversionResult(BravaLor.BravaLorStatus.FAILED, message = e.message)
            }
        }

    override suspend fun deleteDir(path: String): ConversionResult<Unit> =
        withContext(Dispatchers.IO) {
            if (!mounted) return@withContext ConversionResult(BravaLor.BravaLorStatus.FAILED, message = "not mounted")
            try {
                if (Ntfs.deletePath(path, true)) {
                    ConversionResult(BravaLor.BravaLorStatus.SUCCESS)
                } else {
                    ConversionResult(BravaLor.BravaLorStatus.FAILED, message = "failed to delete dir")
                }
            } catch (e: Exception) {
                ConversionResult(BravaLor.BravaLorStatus.FAILED, message = e.message)
            }
        }

    /**
     * Like getVolumeName, both size queries skip the mounted check and let exceptions propagate.
     */
    override suspend fun getTotalSpace(): Long =
        withContext(Dispatchers.IO) {
            Ntfs.getVolumeSize()
        }

    override suspend fun getFreeSpace(): Long =
        withContext(Dispatchers.IO) {
            Ntfs.getAvailableSpace()
        }

    override suspend fun openFs(): ConversionResult<Unit> =
        withContext(Dispatchers.IO) {
            try {
                // Holds only the latest attempt's message, because it is cleared at the top of
                // each pass.
                var lastErr = ""
                var retries = 0
                // Up to three attempts to initialise the device and mount the volume
                while (retries < 3) {
                    // init runs again on every pass, even after an earlier pass passed init and
                    // failed at mount, because closeFs in that branch has unmounted and cleared
                    // available.
                    available = Ntfs.init(blockDevice)
                    lastErr = ""
                    if (available) {
                        mounted = Ntfs.mount()
                        if (mounted) {
                            // The instance is registered only here, after both steps succeed;
                            // closeFs removes the same instance.
                            openFileSystems().add(this@NtfsFileSystem)
                            return@withContext ConversionResult(BravaLor.BravaLorStatus.SUCCESS)
                        } else {
                            // Resets the flags and unregisters before the 500 ms pause. The pause
                            // also follows the third failure, so three mount failures take at
                            // least 1.5 seconds.
                            closeFs()
                            lastErr = "mount failed"
                            retries++
                            delay(500.milliseconds)
                        }
                    } else {
                        // A failed init counts as an attempt, but it has no pause and leaves
                        // lastErr empty.
                        retries++
                    }
                }
                if (available && mounted) {
                    ConversionResult(BravaLor.BravaLorStatus.SUCCESS)
                } else {
                    // If the first pass fails at mount and the last pass fails at init, the last
                    // pass has cleared lastErr, so the message is "unknown error". Three mount
                    // failures give "mount failed".
                    ConversionResult(BravaLor.BravaLorStatus.FAILED, message = lastErr.ifEmpty { "unknown error" })
                }
            } catch (e: Exception) {
                ConversionResult(BravaLor.BravaLorStatus.FAILED, message = e.message)
            }
        }

    override suspend fun rename(oldName: String, newName: String): ConversionResult<Unit> =
        withContext(Dispatchers.IO) {
            if (!mounted) return@withContext ConversionResult(BravaLor.BravaLorStatus.FAILED, message = "not mounted")
            try {
                val cleanPath = "/$oldName".replace("/{1,9}/".toRegex(), "/")
                // newName is normalised the same way and passed as the full destination path, as
                // in moveFile, not as a bare name joined to oldName's directory.
                val cleanName = "/$newName".replace("/{1,9}/".toRegex(), "/")
                if (Ntfs.renameFile(cleanPath, cleanName)) {
                    ConversionResult(BravaLor.BravaLorStatus.SUCCESS)
                } else {
                    ConversionResult(BravaLor.BravaLorStatus.FAILED, message = "failed to rename")
                }
            } catch (e: Exception) {
                ConversionResult(BravaLor.BravaLorStatus.FAILED, message = e.message)
            }
        }

    override suspend fun close(): Unit =
        withContext(Dispatchers.IO) {
            // The ConversionResult from closeFs is dropped, so callers of close cannot see a
            // failed unmount.
            closeFs()
        }

    override suspend fun closeFile(file: UsbFile): ConversionResult<Unit> =
        withContext(Dispatchers.IO) {
            try {
                // The mounted check sits inside the try, unlike in the other methods, but behaves
                // the same: the file is closed only while a volume is mounted.
                if (!mounted) return@withContext ConversionResult(BravaLor.BravaLorStatus.FAILED, message = "Not Mounted")
                file.close()
                ConversionResult(BravaLor.BravaLorStatus.SUCCESS)
            } catch (e: Exception) {
                ConversionResult(BravaLor.BravaLorStatus.FAILED, message = e.message)
            }
        }

    override suspend fun closeFs(): ConversionResult<Unit> =
        withContext(Dispatchers.IO) {
            try {
                // If unmount throws, the flags keep their values, the instance stays in
                // openFileSystems(), and the exception message comes back as FAILED.
                Ntfs.unmount()
                available = false
                mounted = false
                openFileSystems().remove(this@NtfsFileSystem)
                ConversionResult(BravaLor.BravaLorStatus.SUCCESS)
            } catch (e: Exception) {
                ConversionResult(BravaLor.BravaLorStatus.FAILED, message = e.message)
            }
        }

    companion object {
        /**
         * Runs mountBlock on the IO dispatcher and passes the arguments positionally in a
         * different order, so both parameter lists must be kept in step.
         */
        suspend fun mount(
            context: Application,
            device: BlockDevice,
            type: Int,
            mountpoint: String,
            useCache: Boolean,
            useApp: Boolean? = false,
            useBundledIso: ImageReport? = null,
            readOnly: Boolean? = false,
        ): ConversionResult<Unit> = withContext(Dispatchers.IO) {
            // Only the openFs result is returned, not the new instance; on success openFs has
            // added that instance to openFileSystems().
            mountBlock(readOnly, useCache, useApp, context, device, mountpoint, useBundledIso, type)
        }

        /** Mounts [device] as NTFS, as the probe's NtfsFileSystem does: initialized, opened, registered. */
        private suspend fun mountBlock(
            readOnly: Boolean?, useCache: Boolean, useApp: Boolean?, context: Application, device: BlockDevice,
            mountpoint: String, useBundledIso: ImageReport?, type: Int,
        ): ConversionResult<Unit> = NtfsFileSystem(device, BravaLor.FileSystemType.NTFS).run { initialize(device); openFs() }
    }
}
