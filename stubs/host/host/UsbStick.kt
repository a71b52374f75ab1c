/*
 * Stand-in for a USB stick on the phone's OTG port (this machine has neither): a mass-storage device
 * (class 8, SCSI, bulk-only transport) behind Robolectric's UsbManager, answering the SCSI commands
 * that the app's driver sends (INQUIRY, TEST UNIT READY, REQUEST SENSE, READ CAPACITY(10), READ(10),
 * WRITE(10)) from a disk image file on this machine, 512-byte blocks. attach / detach add and remove
 * it and send the system's broadcast. The two shadows below (registered in robolectric.properties)
 * carry the bulk transfers to the stick and answer a permission request as a user who allows it.
 * With [failing] set, every read and write fails with a medium error, as a broken stick does.
 * resetApp lets the next test start the app afresh.
 */
package host

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import com.torbera.commons.USB
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.util.ReflectionHelpers

class UsbStick(
    val image: File,
    val manufacturer: String = "Host",
    val product: String = "Flash Disk",
    @Volatile var failing: Boolean = false,
    /** A counterfeit stick reports more blocks than its image holds; the rest wrap onto the start. */
    private val reportedBlocks: Long? = null,
) {
    companion object {
        private val numbers = AtomicInteger(1)
        private val sticks = ConcurrentHashMap<String, UsbStick>()

        fun of(device: UsbDevice?): UsbStick? = device?.let { sticks[it.deviceName] }

        /**
         * Robolectric gives every test a new Application while the app's USB object lives on in the
         * sandbox: it forgets the previous test's application, receivers and device here.
         */
        fun resetApp() {
            ReflectionHelpers.setStaticField(USB::class.java, "application", null)
            ReflectionHelpers.setStaticField(USB::class.java, "receiversRegistered", false)
            ReflectionHelpers.getStaticField<AtomicReference<*>>(USB::class.java, "writer").set(null)
            USB.currentDevice().getAndSet(null)?.close()
            USB.usbAvailableState().value = false
        }
    }

    val device: UsbDevice = run {
        val number = numbers.getAndIncrement()
        val usbInterface = UsbInterface(0, 0, null, UsbConstants.USB_CLASS_MASS_STORAGE, 6, 0x50).apply {
            setEndpoints(arrayOf(
                UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)
            ))
        }
        val configuration = UsbConfiguration(1, null, 0x80, 50).apply { setInterfaces(arrayOf(usbInterface)) }
        UsbDevice.Builder("/dev/bus/usb/001/%03d".format(number + 1), 0x1234, 0x5678 + number, 0, 0, 0,
            manufacturer, product, "1.00", arrayOf(configuration), "S$number", false, false, false, false, false
        ).build(object : IUsbSerialReader.Default() {
            override fun getSerial(packageName: String?) = "S$number"
        })
    }

    /** True while the app holds the stick's interface (between claim and release or close). */
    @Volatile var claimed = false
        internal set
    @Volatile private var attached = false

    /** The interface can be claimed while the stick is plugged in. */
    internal fun claim(): Boolean {
        claimed = attached
        return claimed
    }

    private var outExpected = 0
    private val outData = ByteArrayOutputStream()
    private var command = ByteArray(0)
    private var tag = 0
    private var reply: ByteArray? = null
    private var replyPos = 0
    private var status: ByteArray? = null
    private var sense = Triple(0, 0, 0)

    private val realBlocks: Long get() = image.length() / 512
    private val blocks: Long get() = reportedBlocks ?: realBlocks

    /** Plugs the stick in: the system lists it (no permission yet) and tells the apps. */
    fun attach(context: Context = RuntimeEnvironment.getApplication()) {
        sticks[device.deviceName] = this
        attached = true
        shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, false)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
    }

    /** Pulls the stick out: transfers fail from now on and the apps are told. */
    fun detach(context: Context = RuntimeEnvironment.getApplication()) {
        attached = false
        claimed = false
        shadowOf(context.getSystemService(UsbManager::class.java)).removeUsbDevice(device)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
    }

    /** One bulk transfer: a command wrapper or data from the host, or data or status to it. */
    @Synchronized
    fun transfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int): Int {
        if (!attached || !claimed) return -1
        if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
            if (outExpected > 0) {
                outData.write(buffer, offset, length)
                outExpected -= length
                if (outExpected <= 0) finish(execute(outData.toByteArray()), 0)
                return length
            }
            val cbw = ByteBuffer.wrap(buffer, offset, length).order(ByteOrder.LITTLE_ENDIAN)
            if (length != 31 || cbw.getInt(offset) != 0x43425355) return -1
            tag = cbw.getInt(offset + 4)
            val dataLength = cbw.getInt(offset + 8)
            command = buffer.copyOfRange(offset + 15, offset + 15 + buffer[offset + 14])
            if (buffer[offset + 12].toInt() and 0x80 == 0 && dataLength > 0) {
                outExpected = dataLength
                outData.reset()
            } else {
                finish(execute(null), dataLength)
            }
            return length
        }
        reply?.let { data ->
            val n = minOf(length, data.size - replyPos)
            System.arraycopy(data, replyPos, buffer, offset, n)
            replyPos += n
            if (replyPos == data.size) reply = null
            return n
        }
        val csw = status ?: return -1
        if (length < csw.size) return -1
        System.arraycopy(csw, 0, buffer, offset, csw.size)
        status = null
        return csw.size
    }

    /** Queues the data for the host (padded to what it asked for) and the command status. */
    private fun finish(result: Pair<ByteArray, Boolean>, dataLength: Int) {
        reply = if (dataLength > 0) result.first.copyOf(dataLength) else null
        replyPos = 0
        status = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN).putInt(0x53425355).putInt(tag).putInt(0)
            .put(if (result.second) 0 else 1).array()
    }

    private fun fail(key: Int, asc: Int): Pair<ByteArray, Boolean> {
        sense = Triple(key, asc, 0)
        return ByteArray(0) to false
    }

    /** Runs the command: its data for the host and whether it passed. */
    private fun execute(written: ByteArray?): Pair<ByteArray, Boolean> {
        val cb = ByteBuffer.wrap(command)
        return when (command[0].toInt() and 0xff) {
            0x00 -> ByteArray(0) to true
            0x03 -> ByteArray(18).also {
                it[0] = 0x70; it[2] = sense.first.toByte(); it[7] = 10
                it[12] = sense.second.toByte(); it[13] = sense.third.toByte()
                sense = Triple(0, 0, 0)
            } to true
            0x12 -> ByteArray(36).also {
                it[1] = 0x80.toByte(); it[2] = 2; it[3] = 2; it[4] = 31
                "%-8.8s%-16.16s1.00".format(manufacturer, product).toByteArray(Charsets.US_ASCII).copyInto(it, 8)
            } to true
            0x25 -> ByteBuffer.allocate(8).putInt((blocks - 1).toInt()).putInt(512).array() to true
            0x28, 0x2a -> {
                val lba = cb.getInt(2).toLong() and 0xffffffffL
                val count = cb.getShort(7).toInt() and 0xffff
                when {
                    failing -> fail(3, if (written == null) 0x11 else 0x0c)
                    lba + count > blocks -> fail(5, 0x21)
                    written == null -> RandomAccessFile(image, "r").use { file ->
                        ByteArray(count * 512).also { data ->
                            for (i in 0 until count) { file.seek((lba + i) % realBlocks * 512); file.readFully(data, i * 512, 512) }
                        } to true
                    }
                    !image.canWrite() -> fail(7, 0x27)
                    else -> RandomAccessFile(image, "rw").use { file ->
                        for (i in 0 until count) { file.seek((lba + i) % realBlocks * 512); file.write(written, i * 512, 512) }
                        ByteArray(0) to true
                    }
                }
            }
            else -> fail(5, 0x20)
        }
    }
}

/** Carries a connection's bulk transfers to its stick; claim, release and close reach it too. */
@Implements(UsbDeviceConnection::class)
class ShadowUsbStickConnection : ShadowUsbDeviceConnection() {
    @RealObject private lateinit var real: UsbDeviceConnection

    private val stick: UsbStick? get() = UsbStick.of(ReflectionHelpers.getField<UsbDevice>(real, "mDevice"))

    @Implementation
    override fun claimInterface(intf: UsbInterface?, force: Boolean): Boolean =
        stick?.claim() ?: false

    @Implementation
    override fun releaseInterface(intf: UsbInterface?): Boolean {
        stick?.claimed = false
        return true
    }

    @Implementation
    protected fun close() {
        stick?.claimed = false
    }

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int =
        stick?.transfer(endpoint, buffer, offset, length) ?: -1

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
        bulkTransfer(endpoint, buffer, 0, length, timeout)
}

/** The system's side of a permission request: the user allows it. Opening needs the permission. */
@Implements(UsbManager::class)
class ShadowUsbStickManager : ShadowUsbManager() {
    @Implementation
    protected fun requestPermission(device: UsbDevice, pendingIntent: PendingIntent) {
        grantPermission(device)
        pendingIntent.send(RuntimeEnvironment.getApplication(), 0, Intent()
            .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
    }

    @Implementation
    override fun openDevice(device: UsbDevice): UsbDeviceConnection {
        if (!hasPermission(device)) throw SecurityException("User has not given permission to device ${device.deviceName}")
        return super.openDevice(device)
    }
}
