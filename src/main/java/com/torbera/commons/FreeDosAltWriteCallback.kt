package com.torbera.commons

import bravalor.UsbFile
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import pd.y0_2

class FreeDosAltWriteCallback(private val offset: Ref.LongRef, private val usbFile: UsbFile): (ByteArray) -> Int {
    override fun invoke(data: ByteArray): Int {
        // Write the chunk at the current offset and advance it by the bytes written
        val bytesWrote = runBlocking(y0_2.c()  ) {
            usbFile.pwrite(offset.element, data, 0, data.size)
        }
        // Only positive counts advance the offset. Zero or a negative result is returned
        // unchanged.
        if (bytesWrote > 0) offset.element += bytesWrote
        return bytesWrote
    }
}
