/*
 * Moves whole sectors between a caller's ByteBuffer and the block device through a scratch array
 * chosen by byte count. Reads and writes share one retry pattern. Each runs on the IO dispatcher
 * and takes the mutex for one attempt at a time. Between failed attempts it waits three seconds
 * while the device still reports connected.
 */
package app.collections

import java.nio.ByteBuffer
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import storage.BlockDevice

/** Sector reads and writes on a block device, serialized by a mutex and retried up to three times. */
class DiskIO(val blockDevice: BlockDevice) {

    // Scratch buffers keyed by byte count, in access order; at most four are kept
    private val cache = object : LinkedHashMap<Int,ByteArray>(8,0.75f,true) {
        // Returning true once a fifth size is added drops the least recently used size.
        override fun removeEldestEntry(e: MutableMap.MutableEntry<Int,ByteArray>) = size>4
    }

    fun clearCache() { synchronized(cache) { cache.clear() } }

    /**
     * Arrays are reused across calls of the same size, and callers take them only under the mutex,
     * so two transfers never fill one array at once.
     */
    private fun obtainBuffer(size: Int): ByteArray = synchronized(cache) {
        cache[size] ?: ByteArray(size).also { cache[size] = it }
    }

    private val mutex = Mutex()

    suspend fun readSectors(llocAt: Long, sectorCount: Int, buf: ByteBuffer): Boolean =
        withContext(Dispatchers.IO) {
            // For example, 4 sectors of 512 bytes give n = 2048.
            val n = sectorCount*blockDevice.sectorSize
            var ok = false
            var attempts = 0
            // If isConnected is false or null, no attempt is made and the result is false.
            while (!ok && attempts < 3 && blockDevice.isConnected.value == true) {
                try {
                    ok = mutex.withLock {
                        // Too little room in buf counts as a failed attempt and goes through the
                        // same retries.
                        if (buf.remaining() >= n) {
                            val tmp = obtainBuffer(n)
                            val success = blockDevice.read(llocAt, tmp)
                            // Only a successful read copies into buf, advancing its position by n.
                            if (success) buf.put(tmp,0,n)
                            success
                        } else false
                    }
                } catch (e: Exception) { ok = false }
                // No wait follows the third failure or a disconnect.
                if (!ok) { attempts++; if (attempts<3 && blockDevice.isConnected.value==true) delay(3000.toDuration(DurationUnit.MILLISECONDS)) }
            }
            ok
        }

    suspend fun writeSectors(llocAt: Long, sectorCount: Int, buf: ByteBuffer): Boolean =
        withContext(Dispatchers.IO) {
            val n = sectorCount*blockDevice.sectorSize
            var ok = false
            var attempts = 0
            while (!ok && attempts < 3 && blockDevice.isConnected.value == true) {
                try {
                    ok = mutex.withLock {
                        if (buf.remaining()>=n) {
                            val tmp = obtainBuffer(n)
                            buf.get(tmp,0,n)
                            // a failed or throwing write leaves the source buffer where it was
                            val success = try { blockDevice.write(llocAt, tmp) } catch (e: Exception) { false }
                            // The next attempt then takes the same n bytes again.
                            if (!success) buf.position(buf.position()-n)
                            success
                        } else false
                    }
                } catch (e: Exception) { ok = false }
                if (!ok) { attempts++; if (attempts<3 && blockDevice.isConnected.value==true) delay(3000.toDuration(DurationUnit.MILLISECONDS)) }
            }
            ok
        }
}
