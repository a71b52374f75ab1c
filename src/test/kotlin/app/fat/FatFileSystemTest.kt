/*
 * Exercises FAT16 and FAT32 through several device types: a plain file, a picked Uri made the
 * current device, and partitions found in a hand-built MBR. It also covers import and remount,
 * rename and delete, file handles that outlive their file, a wipe larger than an Int can count,
 * and a file served as a pipe descriptor. Images come from fatImage and mbrDisk, and every volume
 * is opened through [PartitionTable] and [PartitionBlockDevice], as the app opens devices.
 */
package app.fat

import app.bytes
import app.fatImage
import app.longName
import app.mbrDisk
import android.net.Uri
import android.os.ParcelFileDescriptor
import app.filesystem.utils.AndroidFile
import bravalor.BravaLor
import bravalor.copyUriFileToFile
import bravalor.BravaLor.BravaLorStatus.SUCCESS
import bravalor.BravaLor.FileSystemType
import com.torbera.filesystems.fs.fat.Fat
import de.waldheinz.fs.fat.FatType
import java.io.File
import java.net.URI
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import partitions.PartitionTable
import storage.BlockDevice
import storage.BlockDeviceWriter
import storage.FileBlockDevice
import storage.PartitionBlockDevice
import storage.UriBlockDevice

@RunWith(RobolectricTestRunner::class)
class FatFileSystemTest {
    @get:Rule val tmp = TemporaryFolder()
    private val hello = "hello, stick".toByteArray()
    /**
     * Seeded, so every run produces the same 300,000 bytes.
     */
    private val big = Random(7).nextBytes(300_000)

    private fun image(mb: Int, type: FatType) = fatImage(tmp.newFile(), mb, type, hello, big)

    /** The file system of the [index]th partition of [device], opened. */
    private suspend fun mount(device: BlockDevice, index: Int = 0): BravaLor {
        // Entry index picks the partition; `!!` fails the test when no table can be read.
        val entry = PartitionTable.read(device)!!.entries[index]
        val fs = BravaLor.Factory.create(PartitionBlockDevice(device, entry.offset, entry.length))!!
        assertEquals(SUCCESS, fs.open().status)
        return fs
    }

    @Test
    fun fat32AndFat16ImagesOpenListAndRead() = runBlocking {
        for ((size, type) in listOf(40 to FatType.FAT32, 16 to FatType.FAT16)) {
            // The FAT16 image comes as a picked file (a Uri) made the current device.
            val device = if (type == FatType.FAT32) FileBlockDevice(image(size, type)) else
                BlockDeviceWriter(UriBlockDevice(RuntimeEnvironment.getApplication(), Uri.fromFile(image(size, type)), "rw"))
                    .apply { prepare(); assertEquals(true, availability.value) }.device()
            // An unpartitioned image reads as one entry covering the whole device, with empty type
            // fields.
            assertEquals(listOf(PartitionTable.Entry(0, device.size, "", "")), PartitionTable.read(device)!!.entries)
            val fs = mount(device)
            assertEquals(if (type == FatType.FAT32) FileSystemType.FAT32 else FileSystemType.FAT16, fs.fileSystemType)
            assertEquals(setOf("hello.txt" to false, "Some Folder" to true), fs.listFiles("/").data!!.map { it.fileName to it.isDir }.toSet())
            val inFolder = fs.listFiles("/Some Folder").data!!.single()
            // The long file name must come back whole, not as a short 8.3 name.
            assertEquals(longName to big.size.toLong(), inFolder.fileName to inFolder.fileSize)
            assertArrayEquals(hello, fs.bytes("/hello.txt"))
            assertArrayEquals(big, fs.bytes("/Some Folder/$longName"))
            assertEquals("TESTVOL", fs.getVolumeName())
            assertTrue(fs.getFreeSpace() in 1 until fs.getTotalSpace())
            fs.close()
        }
    }

    @Test
    fun importedFileAndFolderAreReadableAfterRemount() = runBlocking {
        val device = FileBlockDevice(image(40, FatType.FAT32))
        val local = tmp.newFolder("Photos")
        File(local, "sub").mkdirs()
        File(local, "sub/p1.jpg").writeBytes(big)
        val picked = Uri.fromFile(File(tmp.root, "picked.txt").apply { writeBytes(hello) })
        val single = File(tmp.newFolder("cache"), "note.txt")
        // The picked Uri is first copied into a cache file, and that copy is what gets imported.
        copyUriFileToFile(RuntimeEnvironment.getApplication(), picked, single, null)
        val fs = mount(device)
        // Relative imports land in the current path, so both go into /Some Folder.
        fs.currentPath = "/Some Folder"
        assertEquals(SUCCESS, fs.importPath(local.path).status)
        assertEquals(SUCCESS, fs.importPath(single.path).status)
        fs.close()

        // Mounting the same device again reads everything back from disk, not from the closed
        // instance.
        val again = mount(device)
        assertArrayEquals(big, again.bytes("/Some Folder/Photos/sub/p1.jpg"))
        assertArrayEquals(hello, again.bytes("/Some Folder/note.txt"))
        assertTrue(again.isDirectory("/Some Folder/Photos/sub"))
        again.close()
    }

    @Test
    fun mbrPartitionsAreFoundAndMount() = runBlocking {
        val part = image(16, FatType.FAT16)
        // The first partition begins at sector 2048, 1 MiB into the disk.
        val first = 2048L * 512
        val device = FileBlockDevice(mbrDisk(tmp.newFile(), part))
        val entries = PartitionTable.read(device)!!.entries
        // Offsets and lengths must match the MBR mbrDisk wrote: the FAT16 image at 1 MiB, then 1
        // MiB more right after it.
        assertEquals(listOf(first to part.length(), first + part.length() to 2048L * 512), entries.map { it.offset to it.length })
        assertEquals(listOf("0e", "83"), entries.map { it.type })
        val fs = mount(device)
        assertArrayEquals(hello, fs.bytes("/hello.txt"))
        fs.close()
        // The second partition holds no file system.
        assertNull(BravaLor.Factory.create(PartitionBlockDevice(device, entries[1].offset, entries[1].length)))
    }

    @Test
    fun renamedAndDeletedFoldersAndFilesAreGoneFromTheirOldNames() = runBlocking {
        val fs = mount(FileBlockDevice(image(40, FatType.FAT32)))
        assertTrue(fs.isDirectory("/Some Folder"))
        // Opened before the renames, to check that an open handle follows its file's new name.
        val open = fs.openFile("/hello.txt").data!!
        assertEquals(SUCCESS, fs.rename("/Some Folder", "/Renamed").status)
        assertEquals(SUCCESS, fs.rename("/hello.txt", "/hi.txt").status)
        assertFalse(fs.isDirectory("/Some Folder"))
        assertFalse(fs.isFile("/hello.txt"))
        assertEquals("/hi.txt", open.path)
        assertEquals(SUCCESS, fs.createDir("/Empty").status)
        // An empty folder can be removed with deleteFile here.
        assertEquals(SUCCESS, fs.deleteFile("/Empty").status)
        assertFalse(fs.isDirectory("/Empty"))
        fs.close()
    }

    @Test
    fun aFailedReadOrWriteKeepsTheFileOffset() = runBlocking {
        val fs = mount(FileBlockDevice(image(40, FatType.FAT32)))
        val file = fs.openFile("/hello.txt").data!!
        // Moves the handle's offset to 5 before the file is closed and deleted.
        assertEquals(5, file.read(ByteArray(5)))
        file.close(true)
        // The file is gone, so it cannot be opened again.
        assertEquals(SUCCESS, fs.deleteFile("/hello.txt").status)
        assertEquals(-1, file.read(ByteArray(5)))
        assertEquals(-1, file.write(ByteArray(5)))
        // The failed read and write leave the offset at 5.
        assertEquals(5L, file.tell())
        fs.close()
    }

    @Test
    fun aWipeOfTwoGibibytesIsWrittenWhole() {
        var written = 0L
        // A 3 GiB device whose reads report success without touching the data and whose writes
        // only add up the bytes they are given.
        val device = object : BlockDevice {
            override val size = 3L shl 30
            override val blockSize = 512
            override val isClosed = false
            override fun read(offset: Long, data: ByteArray, offsetInBuffer: Int, size: Int) = size
            override fun write(offset: Long, data: ByteArray, offsetInBuffer: Int, size: Int, random: Boolean) = size.also { written += it }
            override fun close() {}
        }
        assertTrue(Fat.initDevice(device))
        // 4 Mi sectors of 512 bytes is 2147483648 bytes, one more than Int.MAX_VALUE. The returned
        // count is capped there, while the device must still receive all 2 GiB.
        assertEquals(Int.MAX_VALUE, Fat.clearSectors(0, 4 shl 20))
        assertEquals(2L shl 30, written)
    }

    @Test
    fun aFileServedAsADescriptorReadsWholeEachTimeItIsOpened() = runBlocking {
        val fs = mount(FileBlockDevice(image(40, FatType.FAT32)))
        val file = AndroidFile(fs.openFile("/Some Folder/$longName").data!!)
        // Twice, so a second descriptor from the same AndroidFile must again give the whole file.
        repeat(2) {
            val pfd = file.openParcelFileDescriptor("r")
            // Robolectric's pipe is a file: it holds every byte once the pump's thread has ended.
            Thread.getAllStackTraces().keys.filter { it.name.startsWith("FSRead-") }.forEach { it.join(30_000) }
            assertArrayEquals(big, ParcelFileDescriptor.AutoCloseInputStream(pfd).use { it.readBytes() })
        }
        // Spaces in the path come back percent-encoded in the URI.
        assertEquals(URI("file:/Some%20Folder/a%20file%20with%20a%20rather%20long%20name.bin"), file.toURI())
        file.closeResources()
        fs.close()
    }
}
