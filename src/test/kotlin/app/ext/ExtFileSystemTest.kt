/*
 * Checks the ext support against the e2fsprogs tools on the host: images built by mke2fs must list
 * and read correctly, changes made through the app must show up in debugfs and pass e2fsck, and
 * the formatter must produce ext2, ext3 and ext4 volumes that the tools accept. Every test works
 * on a real file in a temporary folder through [FileBlockDevice].
 */
package app.ext

import app.bytes
import bravalor.BravaLor
import bravalor.BravaLor.BravaLorStatus.FAILED
import bravalor.BravaLor.BravaLorStatus.SUCCESS
import bravalor.BravaLor.FileSystemType
import com.torbera.filesystems.fs.ext.Ext
import java.io.File
import java.io.RandomAccessFile
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import storage.FileBlockDevice

@RunWith(RobolectricTestRunner::class)
class ExtFileSystemTest {
    @get:Rule val tmp = TemporaryFolder()
    private val hello = "hello, ext".toByteArray()
    /**
     * Seeded, so every run produces the same 700,000 bytes.
     */
    private val big = Random(11).nextBytes(700_000)

    /** Runs an e2fsprogs tool; returns its exit code and output. */
    private fun run(tool: String, vararg args: String): Pair<Int, String> {
        // Picks the first installed location; when the tool exists in neither, `first` throws and
        // the test fails.
        val exe = listOf("/usr/sbin/$tool", "/sbin/$tool").first { File(it).exists() }
        val p = ProcessBuilder(exe, *args).redirectErrorStream(true).start()
        // Output is read to the end before waitFor, so a tool that writes a lot cannot block on a
        // full pipe.
        val out = p.inputStream.bufferedReader().readText()
        return p.waitFor() to out
    }

    /** A [mb] MiB ext4 image made by mke2fs from a folder: hello.txt and "Some Folder/big.bin". */
    private fun image(mb: Int = 32): File {
        val src = tmp.newFolder()
        File(src, "hello.txt").writeBytes(hello)
        File(src, "Some Folder").mkdir()
        File(src, "Some Folder/big.bin").writeBytes(big)
        val file = tmp.newFile()
        RandomAccessFile(file, "rw").use { it.setLength(mb * 1024L * 1024) }
        // `-d` fills the new volume from the folder, `-F` allows a regular file as the target,
        // `-L` sets the label; a non-zero exit fails here.
        assertEquals(0, run("mke2fs", "-q", "-F", "-t", "ext4", "-L", "EXTVOL", "-d", src.path, file.path).first)
        return file
    }

    private suspend fun open(file: File): BravaLor {
        // Factory.create gives null for an unrecognised device; `!!` turns that into a test
        // failure.
        val fs = BravaLor.Factory.create(FileBlockDevice(file))!!
        assertEquals(FileSystemType.EXT, fs.fileSystemType)
        assertEquals(SUCCESS, fs.open().status)
        return fs
    }

    @Test
    fun ext4ImageListsFoldersAndReadsFiles() = runBlocking {
        val fs = open(image())
        // lost+found comes from mke2fs, so it is listed beside the two copied entries.
        assertEquals(setOf("hello.txt" to false, "Some Folder" to true, "lost+found" to true),
            fs.listFiles("/").data!!.map { it.fileName to it.isDir }.toSet())
        val inFolder = fs.listFiles("/Some Folder").data!!.single()
        assertEquals(Triple("big.bin", big.size.toLong(), "/Some Folder/big.bin"), Triple(inFolder.fileName, inFolder.fileSize, inFolder.path))
        assertArrayEquals(hello, fs.bytes("/hello.txt"))
        assertArrayEquals(big, fs.bytes("/Some Folder/big.bin"))
        assertEquals("EXTVOL", fs.getVolumeName())
        // Free space must be positive and below the total.
        assertTrue(fs.getFreeSpace() in 1 until fs.getTotalSpace())
        fs.close()
    }

    @Test
    fun changesMadeThroughTheAppAreSeenByDebugfsAndFsck() = runBlocking {
        val file = image()
        val local = tmp.newFolder("Photos")
        File(local, "sub").mkdirs()
        File(local, "sub/p1.jpg").writeBytes(big)
        val note = File(tmp.root, "note.txt").apply { writeBytes(hello) }
        val fs = open(file)
        assertEquals(SUCCESS, fs.importPath(local.path).status)
        assertEquals(SUCCESS, fs.importPath(note.path).status)
        assertEquals(SUCCESS, fs.createDir("/New Folder/inner").status)
        assertEquals(SUCCESS, fs.rename("/hello.txt", "/greeting.txt").status)
        // A name in use and a folder given as a file are refused.
        assertEquals(FAILED, fs.rename("/note.txt", "/greeting.txt").status)
        assertEquals(FAILED, fs.deleteFile("/Photos").status)
        assertEquals(SUCCESS, fs.moveDirectory("/Some Folder", "/New Folder/moved").status)
        assertEquals(SUCCESS, fs.deleteDir("/New Folder/moved").status)
        assertFalse(fs.isDirectory("/New Folder/moved"))
        assertEquals(SUCCESS, fs.setVolumeName("Renamed").status)
        fs.close()

        // Runs after fs.close, so debugfs sees only what was written to the image.
        val (_, root) = run("debugfs", "-R", "ls -l /", file.path)
        for (name in listOf("Photos", "note.txt", "New Folder", "greeting.txt")) assertTrue(root, root.contains(name))
        // The old names must be gone: hello.txt was renamed, and Some Folder was moved and then
        // deleted.
        assertFalse(root, root.contains("hello.txt") || root.contains("Some Folder"))
        assertTrue(run("debugfs", "-R", "ls -l \"/New Folder\"", file.path).second.contains("inner"))
        // `-f` forces a full check and `-n` answers no to every repair, so exit 0 means the volume
        // was consistent as written.
        assertEquals(0, run("e2fsck", "-fn", file.path).first)
        // A second open of the same file proves the data reads back through the app too.
        val again = open(file)
        assertArrayEquals(big, again.bytes("/Photos/sub/p1.jpg"))
        assertArrayEquals(hello, again.bytes("/note.txt"))
        assertEquals("Renamed", again.getVolumeName())
        again.close()
    }

    @Test
    fun formatsExt2Ext3AndExt4WithTheLabel() = runBlocking {
        // Each type is paired with a feature that dumpe2fs must list for it.
        for ((type, feature) in listOf(FileSystemType.EXT2 to "filetype", FileSystemType.EXT3 to "has_journal", FileSystemType.EXT4 to "extent")) {
            val file = tmp.newFile()
            // Old bytes everywhere, so the format has to write every block it uses.
            RandomAccessFile(file, "rw").use { raf -> repeat(24) { raf.write(ByteArray(1 shl 20) { 0x5A }) } }
            val device = FileBlockDevice(file)
            // The device must be attached before format is called.
            assertTrue(Ext.attachDevice(device))
            assertTrue(Ext.format(type, 0, "Vol ${type.name}"))
            assertEquals(0, run("e2fsck", "-fn", file.path).first)
            val header = run("dumpe2fs", "-h", file.path).second
            assertTrue(header, header.contains("Filesystem volume name:   Vol ${type.name}"))
            // Word boundaries require the feature name as a whole word in the features line.
            assertTrue(header, Regex("features:.*\\b$feature\\b").containsMatchIn(header))
            // ext2 must have no journal.
            if (type == FileSystemType.EXT2) assertFalse(header.contains("has_journal"))
            val fs = open(file)
            // A fresh volume holds only lost+found.
            assertEquals(listOf("lost+found"), fs.listFiles("/").data!!.map { it.fileName })
            fs.close()
            device.close()
        }
    }

    @Test
    fun nameChecksMatchTheExactNameAndFollowRenames() = runBlocking {
        val fs = open(image())
        // Lookups are case-sensitive: Hello.txt does not match hello.txt.
        assertFalse(fs.isFile("/Hello.txt"))
        assertFalse(fs.isDirectory("/some folder"))
        // Because names differ by case, "some folder" can be created next to "Some Folder", and
        // both stay directories.
        assertEquals(SUCCESS, fs.createDir("/some folder").status)
        assertTrue(fs.listFiles("/").data!!.any { it.fileName == "some folder" })
        assertTrue(fs.isDirectory("/Some Folder"))
        assertEquals(SUCCESS, fs.rename("/Some Folder", "/Moved").status)
        // After the rename the old name must not resolve.
        assertFalse(fs.isDirectory("/Some Folder"))
        fs.close()
    }

    @Test
    fun clearSectorsZeroesTheSectorsItIsGiven() {
        // 64 KiB of 0x5A, so only cleared bytes are zero.
        val file = tmp.newFile().apply { writeBytes(ByteArray(64 shl 10) { 0x5A }) }
        val device = FileBlockDevice(file)
        assertTrue(Ext.attachDevice(device))
        // 2 sectors from sector 4: bytes 2048 to 3071, 1024 bytes, returned as the count cleared.
        assertEquals(1024, Ext.clearSectors(4, 2))
        val bytes = file.readBytes()
        assertTrue((2048 until 3072).all { bytes[it] == 0.toByte() })
        // Exactly 1024 zero bytes in the whole file, so nothing outside the range was touched.
        assertEquals(1024, bytes.count { it == 0.toByte() })
        device.close()
    }
}
