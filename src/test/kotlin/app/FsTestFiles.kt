/*
 * Shared helpers for the file-system tests: reading a whole file through the app's API, building
 * FAT images with fat32-lib, wrapping an image in a hand-made MBR, and pumping Robolectric's main
 * looper until a condition holds. The image builders work on real files, so tests can open them
 * with [storage.FileBlockDevice].
 */
package app

import android.os.Looper
import bravalor.BravaLor
import de.waldheinz.fs.fat.FatType
import de.waldheinz.fs.fat.SuperFloppyFormatter
import de.waldheinz.fs.util.FileDisk
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf

/** The bytes of the file at [path], read through the file system as the screens read it. */
suspend fun BravaLor.bytes(path: String): ByteArray {
    // Fails the test through `!!` when the file cannot be opened.
    val file = openFile(path).data!!
    val data = ByteArray(file.fileSize.toInt())
    // One pread must return every byte; a short read fails here rather than in a later content
    // comparison.
    assertEquals(data.size, file.pread(0, data))
    closeFile(file)
    return data
}

/** The long file name that [fatImage] puts in "Some Folder". */
const val longName = "a file with a rather long name.bin"

/** [file] made a FAT image of [mb] MiB with fat32-lib, label TESTVOL: hello.txt ([hello]) and "Some Folder/<longName>" ([big]). */
fun fatImage(file: File, mb: Int, type: FatType, hello: ByteArray, big: ByteArray): File {
    // Sets the image's length to mb MiB before formatting.
    RandomAccessFile(file, "rw").use { it.setLength(mb * 1024L * 1024) }
    val disk = FileDisk(file, false)
    // The super-floppy layout puts the file system at sector 0 with no partition table, which is
    // why the tests expect one entry covering the whole device.
    val fs = SuperFloppyFormatter.get(disk).setFatType(type).setVolumeLabel("TESTVOL").format()
    fs.root.addFile("hello.txt").file.write(0, ByteBuffer.wrap(hello))
    fs.root.addDirectory("Some Folder").directory.addFile(longName).file.write(0, ByteBuffer.wrap(big))
    fs.close()
    disk.close()
    return file
}

/** [disk] made an MBR disk: [part] as its first partition (type 0e, at sector 2048), then an empty 1 MiB one (type 83). */
fun mbrDisk(disk: File, part: File): File {
    RandomAccessFile(disk, "rw").use { raf ->
        raf.setLength(2048L * 512 + part.length() + 1024 * 1024)
        raf.seek(2048L * 512)
        raf.write(part.readBytes())
        val mbr = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN)
        // Each MBR entry is 16 bytes from 446: type at +4, first sector at +8, sector count at
        // +12, little-endian. A 16 MiB part gives 32768 sectors.
        mbr.put(446 + 4, 0x0e.toByte()).putInt(446 + 8, 2048).putInt(446 + 12, (part.length() / 512).toInt())
        // The second entry starts right after the first: 2048 + 32768 = 34816 for a 16 MiB part,
        // and is 2048 sectors (1 MiB) long.
        mbr.put(462 + 4, 0x83.toByte()).putInt(462 + 8, 2048 + (part.length() / 512).toInt()).putInt(462 + 12, 2048)
        // Written little-endian, so bytes 510 and 511 hold 0x55 then 0xAA, the MBR boot signature.
        mbr.putShort(510, 0xAA55.toShort())
        raf.seek(0)
        raf.write(mbr.array())
    }
    return disk
}

/** Runs the main looper until [condition] holds (at most 30 s), then a little longer for what follows it. */
fun idleUntil(what: String, condition: () -> Boolean) {
    // Deadline in wall-clock time, not looper time.
    val end = System.currentTimeMillis() + 30_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
        // Advances the paused main looper by 20 ms of its clock, then sleeps 10 ms of real time so
        // background threads can progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(10)
    }
    // After the condition holds, 300 ms more of looper time runs callbacks that were posted
    // alongside it.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
}
