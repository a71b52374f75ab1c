package app

import bravalor.BravaLor
import org.junit.Assert.assertEquals

/** The bytes of the file at [path], read through the file system as the screens read it. */
suspend fun BravaLor.bytes(path: String): ByteArray {
    val file = openFile(path).data!!
    val data = ByteArray(file.fileSize.toInt())
    assertEquals(data.size, file.pread(0, data))
    closeFile(file)
    return data
}
