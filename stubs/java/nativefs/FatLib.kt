/*
 * Stand-in for the app's native FAT engine (the FAT part of libnativefs.so): stubs/native/jni/fat.c
 * hands every `external fun` of com.torbera.filesystems.fs.fat.Fat on to this object, which runs
 * de.waldheinz:fat32-lib (FAT12/16/32) on the device that Fat exposes through its static
 * readData/writeData callbacks. exFAT is refused (mount and format answer false), and so is
 * defragmentation. Dates go back as packed DOS date/time ((date shl 16) or time), as the FAT
 * engine keeps them. fat32-lib has no cluster-size setting: a format picks its own.
 */
package nativefs

import com.torbera.filesystems.fs.fat.Fat
import de.waldheinz.fs.BlockDevice
import de.waldheinz.fs.fat.FatFile
import de.waldheinz.fs.fat.FatFileSystem
import de.waldheinz.fs.fat.FatLfnDirectory
import de.waldheinz.fs.fat.FatLfnDirectoryEntry
import de.waldheinz.fs.fat.FatSpace
import de.waldheinz.fs.fat.FatType
import de.waldheinz.fs.fat.SuperFloppyFormatter
import java.io.IOException
import java.nio.ByteBuffer
import java.util.Calendar
import com.torbera.filesystems.fs.fat.FatFile as AppFatFile

object FatLib {
    private var blockSize = 0
    private var sectorCount = 0L
    private var fs: FatFileSystem? = null
    private val files = HashMap<Long, FatFile>()
    private var nextHandle = 1L

    /** The device as fat32-lib sees it: every access goes through Fat's callbacks. */
    private object Device : BlockDevice {
        override fun getSize() = blockSize.toLong() * sectorCount
        override fun read(devOffset: Long, dest: ByteBuffer) {
            val buf = ByteArray(dest.remaining())
            if (Fat.readData(devOffset, buf, buf.size) != buf.size) throw IOException("read failed at $devOffset")
            dest.put(buf)
        }
        override fun write(devOffset: Long, src: ByteBuffer) {
            val buf = ByteArray(src.remaining())
            src.get(buf)
            if (Fat.writeData(devOffset, buf, buf.size) != buf.size) throw IOException("write failed at $devOffset")
        }
        override fun flush() {}
        override fun getSectorSize() = blockSize
        override fun close() {}
        override fun isClosed() = false
        override fun isReadOnly() = false
    }

    private fun parts(path: String) = path.split('/').filter { it.isNotEmpty() }

    private fun dir(path: String): FatLfnDirectory? {
        var d = fs?.root ?: return null
        for (name in parts(path)) {
            val e = d.getEntry(name) ?: return null
            if (!e.isDirectory) return null
            d = e.directory
        }
        return d
    }

    /** The parent folder and the entry name of [path]; null for the root or a missing parent. */
    private fun parent(path: String): Pair<FatLfnDirectory, String>? {
        val p = parts(path)
        if (p.isEmpty()) return null
        return dir(p.dropLast(1).joinToString("/"))?.let { it to p.last() }
    }

    private fun entry(path: String): FatLfnDirectoryEntry? = parent(path)?.let { (d, n) -> d.getEntry(n) }

    private fun dosDate(millis: Long): Long {
        val c = Calendar.getInstance().apply { timeInMillis = millis }
        val date = ((c.get(Calendar.YEAR) - 1980).coerceAtLeast(0) shl 9) or ((c.get(Calendar.MONTH) + 1) shl 5) or c.get(Calendar.DAY_OF_MONTH)
        val time = (c.get(Calendar.HOUR_OF_DAY) shl 11) or (c.get(Calendar.MINUTE) shl 5) or (c.get(Calendar.SECOND) / 2)
        return (date.toLong() shl 16) or time.toLong()
    }

    private fun handle(file: FatFile): Long = nextHandle++.also { files[it] = file }

    @JvmStatic fun initJni(blockSize: Int, sectorCount: Long): Boolean {
        this.blockSize = blockSize
        this.sectorCount = sectorCount
        fs = null
        files.clear()
        return blockSize > 0 && sectorCount > 0
    }

    @JvmStatic fun mount(): Boolean {
        if (fs != null) return true
        val boot = ByteArray(512)
        if (Fat.readData(0, boot, boot.size) != boot.size || String(boot, 3, 8, Charsets.US_ASCII) == "EXFAT   ") return false
        fs = try { FatFileSystem.read(Device, false) } catch (e: Exception) { null }
        return fs != null
    }

    @JvmStatic fun umount(): Boolean {
        try { fs?.flush() } finally { fs = null; files.clear() }
        return true
    }

    /** fsType 0: FAT12/16 by size, 1: FAT32, 2: exFAT (refused). */
    @JvmStatic fun format(label: String, fsType: Int, clusterSizeSectors: Int): Boolean {
        if (fsType !in 0..1) return false
        fs = null
        files.clear()
        return try {
            val f = SuperFloppyFormatter.get(Device).setVolumeLabel(label)
            if (fsType == 1) f.setFatType(FatType.FAT32) else if (f.fatType == FatType.FAT32) f.setFatType(FatType.FAT16)
            f.format().flush()
            true
        } catch (e: Exception) {
            false
        }
    }

    @JvmStatic fun listDir(result: MutableList<AppFatFile>, path: String): Int {
        val d = dir(path) ?: return -1
        var count = 0
        for (e in d) {
            if (e.name == "." || e.name == "..") continue
            result.add(AppFatFile(e.name, e.isDirectory, if (e.isFile) e.file.length else 0, dosDate(e.lastModified)))
            count++
        }
        return count
    }

    @JvmStatic fun createFile(path: String, size: Long): Long {
        val (d, name) = parent(path) ?: return 0
        val e = d.getEntry(name) ?: d.addFile(name)
        if (!e.isFile) return 0
        e.file.setLength(size)
        fs!!.flush()
        return handle(e.file)
    }

    @JvmStatic fun openFile(path: String): Long {
        val e = entry(path) ?: return 0
        return if (e.isFile) handle(e.file) else 0
    }

    @JvmStatic fun closeFile(ref: Long): Boolean {
        files.remove(ref) ?: return false
        fs?.flush()
        return true
    }

    @JvmStatic fun readFromFile(data: ByteArray, path: String, offset: Long, size: Int, ref: Long): Int {
        val f = files[ref] ?: return -1
        val n = minOf(size.toLong(), f.length - offset).toInt()
        if (n <= 0) return 0
        f.read(offset, ByteBuffer.wrap(data, 0, n))
        return n
    }

    @JvmStatic fun writeToFile(data: ByteArray, path: String, offset: Long, size: Int, ref: Long): Int {
        val f = files[ref] ?: return -1
        f.write(offset, ByteBuffer.wrap(data, 0, size))
        return size
    }

    /** Deletes a file or an empty folder. */
    @JvmStatic fun delete(path: String): Boolean {
        val (d, name) = parent(path) ?: return false
        val e = d.getEntry(name) ?: return false
        if (e.isDirectory && e.directory.any { it.name != "." && it.name != ".." }) return false
        if (e.isFile) files.values.removeAll { it === e.file }
        d.remove(name)
        fs!!.flush()
        return true
    }

    @JvmStatic fun rename(oldPath: String, newPath: String): Boolean {
        val (from, oldName) = parent(oldPath) ?: return false
        val (to, newName) = parent(newPath) ?: return false
        val e = from.getEntry(oldName) ?: return false
        if (from === to) e.setName(newName) else e.moveTo(to, newName)
        fs!!.flush()
        return true
    }

    @JvmStatic fun createDir(path: String): Boolean {
        val (d, name) = parent(path) ?: return false
        if (d.getEntry(name) != null) return false
        d.addDirectory(name)
        fs!!.flush()
        return true
    }

    @JvmStatic fun clearFileReference(ref: Long) {
        files.remove(ref)
    }

    @JvmStatic fun availableSpace(): Long = fs?.let { FatSpace.free(it) } ?: 0

    @JvmStatic fun volumeSize(): Long = fs?.let { FatSpace.total(it) } ?: 0

    @JvmStatic fun isExist(path: String, isDir: Boolean): Boolean {
        if (parts(path).isEmpty()) return isDir && fs != null
        val e = entry(path) ?: return false
        return e.isDirectory == isDir
    }

    @JvmStatic fun isFileFragmented(path: String): Boolean = throw UnsupportedOperationException("defragmentation is not supported")

    /**
     * No defragmentation is ever attempted here. Every call answers false and leaves the file
     * untouched, whereas the native engine would defragment it.
     */
    @JvmStatic fun defragmentFile(path: String): Boolean = false

    @JvmStatic fun cancelDefrag() {}

    /** result[0] = size, result[1] = DOS date; 0, or -1 when [path] is missing. */
    @JvmStatic fun getFileStat(result: LongArray, path: String): Int {
        val e = entry(path) ?: return -1
        result[0] = if (e.isFile) e.file.length else 0
        result[1] = dosDate(e.lastModified)
        return 0
    }

    @JvmStatic fun getVolumeName(buffer: ByteArray): Int {
        val name = (fs?.volumeLabel ?: "").trim().toByteArray(Charsets.UTF_8)
        val n = minOf(name.size, buffer.size)
        name.copyInto(buffer, 0, 0, n)
        return n
    }

    @JvmStatic fun setVolumeName(name: String): Boolean {
        val f = fs ?: return false
        f.volumeLabel = name
        f.flush()
        return true
    }

    @JvmStatic fun setFileLength(ref: Long, length: Long): Boolean {
        val f = files[ref] ?: return false
        f.setLength(length)
        fs?.flush()
        return true
    }
}
