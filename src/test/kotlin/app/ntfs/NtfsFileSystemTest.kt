/*
 * Checks NTFS support through the app's worker process against the ntfs-3g tools on the host.
 * Images made by mkntfs must list and read; new files, folders, moves, resizes, deletes and a new
 * label must show up in ntfsls, ntfscat and ntfslabel. Formatting must create a partition table
 * when there is room and a bare volume when there is not. A killed worker must be restarted with
 * its open files still usable. The worker is installed before each test.
 */
package app.ntfs

import app.bytes
import bravalor.BravaLor
import bravalor.BravaLor.BravaLorStatus.SUCCESS
import bravalor.BravaLor.FileSystemType
import com.torbera.filesystems.fs.ntfs.Ntfs
import host.NtfsWorker
import java.io.File
import java.io.RandomAccessFile
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import partitions.PartitionTable
import storage.BlockDevice
import storage.FileBlockDevice
import storage.PartitionBlockDevice

@RunWith(RobolectricTestRunner::class)
class NtfsFileSystemTest {
    @get:Rule val tmp = TemporaryFolder()
    private val hello = "hello, ntfs".toByteArray()

    @Before
    fun placeWorker() = NtfsWorker.install(RuntimeEnvironment.getApplication())

    /**
     * Only standard output is captured; a non-zero exit fails the test with the command line as
     * the message.
     */
    private fun run(vararg command: String): ByteArray {
        val process = ProcessBuilder(*command).start()
        val out = process.inputStream.readBytes()
        assertEquals(command.joinToString(" "), 0, process.waitFor())
        return out
    }

    /**
     * A file of the given length, to be formatted.
     */
    private fun blank(name: String, bytes: Long) = tmp.newFile(name).also { RandomAccessFile(it, "rw").use { f -> f.setLength(bytes) } }

    /** A 32 MiB NTFS image made by mkntfs, holding hello.txt. */
    private fun image(): File {
        val image = blank("ntfs.img", 32L shl 20)
        // `-F` allows a regular file as the target, `-f` formats quickly, `-L` sets the label.
        run("/usr/sbin/mkntfs", "-F", "-f", "-q", "-L", "TESTVOL", image.path)
        // Copies a host file into the image's root as hello.txt.
        run("/usr/sbin/ntfscp", image.path, tmp.newFile("hello.txt").apply { writeBytes(hello) }.path, "hello.txt")
        return image
    }

    private suspend fun open(device: BlockDevice): BravaLor {
        val fs = BravaLor.Factory.create(device)!!
        assertEquals(SUCCESS, fs.open().status)
        return fs
    }

    @Test
    fun listsReadsAndTakesANewFileAndFolder() = runBlocking {
        val image = image()
        val device = FileBlockDevice(image)
        val fs = open(device)
        assertEquals(FileSystemType.NTFS, fs.fileSystemType)
        assertEquals(listOf("hello.txt" to false), fs.listFiles("/").data!!.map { it.fileName to it.isDir })
        assertArrayEquals(hello, fs.bytes("/hello.txt"))
        val body = Random(3).nextBytes(300_000)
        assertEquals(SUCCESS, fs.createDir("/New Folder").status)
        // The file is created with its final size, so the single pwrite below fills it completely.
        assertEquals(SUCCESS, fs.createFile("/New Folder/new.bin", body.size.toLong()).status)
        val file = fs.openFile("/New Folder/new.bin").data!!
        assertEquals(body.size, file.pwrite(0, body))
        fs.closeFile(file)
        assertEquals(setOf("New Folder" to true, "hello.txt" to false), fs.listFiles("/").data!!.map { it.fileName to it.isDir }.toSet())
        fs.close()
        // Closed before the host tools read the image, so they see only what reached the file.
        device.close()
        assertTrue(String(run("/usr/bin/ntfsls", "-p", "/New Folder", image.path)).lines().contains("new.bin"))
        assertArrayEquals(body, run("/usr/bin/ntfscat", image.path, "/New Folder/new.bin"))
    }

    @Test
    fun movesRenamesResizesDeletesAndRelabels() = runBlocking {
        val image = image()
        val device = FileBlockDevice(image)
        val fs = open(device)
        assertEquals(SUCCESS, fs.createDir("/a/b").status)
        assertEquals(SUCCESS, fs.createFile("/a/b/c.txt", 10).status)
        val file = fs.openFile("/a/b/c.txt").data!!
        // Grows the file from 10 to 5000 bytes; the listing of /a/d later shows the new size.
        assertTrue(file.setFileLength(5000))
        fs.closeFile(file)
        assertEquals(SUCCESS, fs.moveFile("/hello.txt", "/a/hi.txt").status)
        assertEquals(SUCCESS, fs.moveDirectory("/a/b", "/a/d").status)
        assertFalse(fs.isDirectory("/a/b"))
        assertEquals(listOf("c.txt" to 5000L), fs.listFiles("/a/d").data!!.map { it.fileName to it.fileSize })
        assertTrue(fs.getFreeSpace() in 1 until fs.getTotalSpace())
        assertEquals(SUCCESS, fs.deleteDir("/a/d").status)
        assertEquals(SUCCESS, fs.setVolumeName("Renamed").status)
        assertEquals("Renamed", fs.getVolumeName())
        fs.close()
        device.close()
        // Only "a" is left in the root: hello.txt moved into it.
        assertEquals(listOf("a"), String(run("/usr/bin/ntfsls", image.path)).lines().filter { it.isNotEmpty() })
        // "." is dropped from the listing before it is compared.
        assertEquals(listOf("hi.txt"), String(run("/usr/bin/ntfsls", "-p", "/a", image.path)).lines().filter { it.isNotEmpty() && it != "." })
        assertArrayEquals(hello, run("/usr/bin/ntfscat", image.path, "/a/hi.txt"))
        assertEquals("Renamed", String(run("/usr/sbin/ntfslabel", image.path)).trim())
    }

    @Test
    fun formatsADeviceWithTheGivenLabel() = runBlocking {
        // A partition table first: one NTFS partition from 1 MiB on.
        val device = FileBlockDevice(blank("new.img", 48L shl 20))
        assertTrue(Ntfs.init(device))
        // Spaces around the label are trimmed: it reads back as "My Stick".
        assertTrue(Ntfs.format(0, "  My Stick  "))
        val entry = PartitionTable.read(device)!!.entries.single()
        // One partition of type 07, starting at 1 MiB and running to the end: 48 − 1 = 47 MiB.
        assertEquals(PartitionTable.Entry(1L shl 20, 47L shl 20, "07", ""), entry)
        val fs = open(PartitionBlockDevice(device, entry.offset, entry.length))
        assertEquals("My Stick", fs.getVolumeName())
        assertEquals(emptyList<String>(), fs.listFiles("/").data!!.map { it.fileName })
        fs.close()
        // Too small for a table beside the volume: the volume takes the whole device.
        val small = FileBlockDevice(blank("small.img", 1536L shl 10))
        assertTrue(Ntfs.init(small))
        assertTrue(Ntfs.format(0, "Tiny"))
        assertEquals(listOf(PartitionTable.Entry(0, small.size, "", "")), PartitionTable.read(small)!!.entries)
        val tiny = open(small)
        assertEquals("Tiny", tiny.getVolumeName())
        tiny.close()
        device.close()
        small.close()
    }

    @Test
    fun aKilledWorkerIsRestartedAndTheNextListingWorks() = runBlocking {
        val device = FileBlockDevice(image())
        val fs = open(device)
        val open = fs.openFile("/hello.txt").data!!
        // Kill the worker and wait for it to end, so the next call finds it dead.
        val worker = Ntfs.serverProcess!!
        worker.destroyForcibly().waitFor()
        // The listing must succeed, which requires a new worker to have started.
        assertEquals(listOf("hello.txt"), fs.listFiles("/").data!!.map { it.fileName })
        assertTrue(Ntfs.isServerAlive())
        // A different Process object shows that the worker really was restarted.
        assertNotSame(worker, Ntfs.serverProcess)
        // The file open before the worker died was opened again in the new one.
        val data = ByteArray(hello.size)
        assertEquals(hello.size, open.pread(0, data))
        assertArrayEquals(hello, data)
        fs.closeFile(open)
        fs.close()
        device.close()
    }

    @Test
    fun clearSectorsZeroesTheSectorsItIsGiven() = runBlocking {
        val file = tmp.newFile("old.img").apply { writeBytes(ByteArray(64 shl 10) { 0x5A }) }
        val device = FileBlockDevice(file)
        assertTrue(Ntfs.init(device))
        // 2 sectors from sector 4: bytes 2048 to 3071, 1024 bytes; the zero count below proves
        // nothing else was cleared.
        assertEquals(1024, Ntfs.clearSectors(4, 2))
        val bytes = file.readBytes()
        assertTrue((2048 until 3072).all { bytes[it] == 0.toByte() })
        assertEquals(1024, bytes.count { it == 0.toByte() })
        device.close()
    }
}
