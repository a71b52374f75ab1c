/*
 * Wraps a picked [UriBlockDevice] and exposes, as LiveData, whether it is the usable current
 * device. [prepare] checks that the image can be read and then publishes true, [write] runs the
 * same check on the IO dispatcher, and [close] publishes false before closing the file. The device
 * itself is handed out unchanged by [device].
 */
package storage

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Makes a picked image file ([UriBlockDevice]) the current device: [prepare] checks that it can be
 * read and turns [availability] on, [close] turns it off and closes the file.
 */
class BlockDeviceWriter(private val source: UriBlockDevice) {
    private val available = MutableLiveData(false)
    val availability: LiveData<Boolean> get() = available

    /**
     * Returns the wrapped device itself.
     */
    fun device(): BlockDevice = source

    /** Throws when the image can not be read. */
    fun prepare() {
        // A size of 0 covers both an empty file and closed channels, since [UriBlockDevice.size]
        // falls back to 0 when no channel is open.
        if (!source.isReadChannelOpen || source.size <= 0) throw IOException("Image can not be read: ${source.uri}")
        publish(true)
    }

    suspend fun write() = withContext(Dispatchers.IO) { prepare() }

    suspend fun close() {
        // Observers see the device go unavailable before its file is closed.
        publish(false)
        withContext(Dispatchers.IO) { source.close() }
    }

    private fun publish(value: Boolean) {
        // LiveData allows setValue only on the main thread; from any other thread the value is
        // posted and arrives on a later main-loop pass.
        if (Looper.myLooper() == Looper.getMainLooper()) available.value = value else available.postValue(value)
    }

    override fun toString(): String = "BlockDeviceWriter(${source.uri})"
}
