/*
 * Keeps the app's USB state in one object: the current device, the stick that has been opened but
 * not yet handed over, the writer, the dialogs and the flags screens read through accessors.
 * Attach and detach broadcasts, and initialize, lead to refreshDevices. refreshDevices holds
 * connectLock while deciding whether to eject or open a stick. Opening asks for permission through
 * a broadcast, opens the stick on IO and parks it in opened. selectBlockDevice and the other
 * setters then make a device current on IO. closeDevice and notifyDeviceChanged push the result to
 * usbAvailableState on the main thread.
 */
package com.torbera.commons

import android.app.AlertDialog
import android.app.Application
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log
import androidx.lifecycle.MutableLiveData
import bravalor.BravaLor
import com.torbera.blockdevice.usb.UsbDeviceEntry
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import partitions.PartitionTable
import storage.BlockDevice
import storage.BlockDeviceWriter
import storage.PartitionBlockDevice

/**
 * The USB side of the app: the attached mass-storage devices and the current device (a stick, a
 * picked image file or the SD card), which the screens observe through [usbAvailableState].
 */
object USB {
    /**
     * The same action is used for the receiver filter and the PendingIntent, so the system's
     * permission reply reaches requestPermission's receiver.
     */
    private const val ACTION_USB_PERMISSION = "com.torbera.commons.USB_PERMISSION"

    /**
     * Set by initialize. While it is null, refreshDevices returns at once and isInitialized is
     * false.
     */
    @Volatile private var application: Application? = null
    /**
     * Set before registering, so later calls return without adding a second receiver.
     */
    @Volatile private var receiversRegistered = false
    /**
     * SupervisorJob keeps one failing launch from cancelling the scope and its other launches.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Serialises refreshDevices, so two refreshes never judge and change the current device at
     * once.
     */
    private val connectLock = Mutex()
    /**
     * closeDevice takes it with getAndSet(null), so only one caller gets the device to close.
     */
    private val current = AtomicReference<DeviceInfo?>(null)
    /**
     * Kept only when its device became current. closeDevice closes it together with the device.
     */
    private val writer = AtomicReference<BlockDeviceWriter?>(null)
    /**
     * A stick opened by openUsbDevice that waits for selectBlockDevice to take it.
     */
    private val opened = AtomicReference<UsbDeviceEntry?>(null)
    /**
     * A weak reference, so the object does not keep a finished activity alive.
     */
    @Volatile private var activity = WeakReference<MyMainActivity>(null)
    private val loading = AtomicBoolean(false)
    private val usbMode = AtomicInteger(0)
    /**
     * Starts false, so observers see no device until one becomes current.
     */
    private val available = MutableLiveData(false)
    private val selectionDialog = AtomicReference<AlertDialog?>(null)
    private val failureShown = AtomicBoolean(false)
    private val failureDialog = AtomicReference<AlertDialog?>(null)
    /**
     * One dialog instance is created with the object and shared through progressDialogRef.
     */
    private val progressDialog = AtomicReference(ProgressDialog.newInstance())

    /** A stick that stops answering takes the device away from the screens. */
    private val stateObserver: (Boolean) -> Unit = { answering -> if (!answering) updateUsbAvailableStatus(false) }

    fun isInitialized(): Boolean = application != null

    /** Starts the USB side and opens a stick that is already attached. */
    fun initialize(application: Application) {
        // Stored before the refresh is launched, because refreshDevices returns at once without an
        // application.
        this.application = application
        // Launched on the main scope, so initialize returns before the devices are listed.
        scope.launch { refreshDevices() }
    }

    /** Listens for sticks being attached and detached. */
    fun registerReceivers(application: Application) {
        if (receiversRegistered) return
        // Set before registering, so later calls return without adding another receiver.
        receiversRegistered = true
        val filter = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Each broadcast starts its own main-thread coroutine, because the handlers
                // suspend.
                CoroutineScope(Dispatchers.Main).launch {
                    when (intent.action) {
                        UsbManager.ACTION_USB_DEVICE_ATTACHED -> onUsbDeviceAttached()
                        UsbManager.ACTION_USB_DEVICE_DETACHED -> onUsbDeviceDetached()
                    }
                }
            }
        }
        // From API 33 an export flag is passed. The attach and detach broadcasts come from the
        // system, hence RECEIVER_EXPORTED.
        if (Build.VERSION.SDK_INT >= 33) {
            application.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            application.registerReceiver(receiver, filter)
        }
    }

    /**
     * Lists the attached devices again: the selection dialog closes, a current stick that is gone is
     * ejected, and with no current device an attached stick is opened.
     */
    suspend fun refreshDevices() {
        val context = application ?: return
        // Runs on the main thread before the lock is taken, since it touches dialogs.
        withContext(Dispatchers.Main) { dismissOnUsbDetached() }
        connectLock.withLock {
            try {
                val held = current.get()
                val heldName = held?.usbDevice()?.usbDevice?.deviceName
                // For example, a current stick named /dev/bus/usb/001/002 that is no longer listed
                // leads to usbDetached(false). A current device without a USB device, such as an
                // image file, has a null name and leaves both branches untouched.
                if (heldName != null && UsbDeviceEntry.listDevices(context).none { it.usbDevice.deviceName == heldName }) {
                    usbDetached(false)
                } else if (held == null) {
                    // With no current device, usbDetached(true) runs.
                    usbDetached(true)
                }
            } catch (e: Throwable) {
                // Cancellation is rethrown so the coroutine can still be cancelled. Any other
                // failure is only logged.
                if (e is CancellationException) throw e
                Log.e(logTag(), "Refreshing the devices failed", e)
            }
        }
    }

    /** Opens an attached stick, asking the user which one when several are attached. */
    suspend fun connectDevice(context: Context) {
        val devices = getDevices(context)
        // Returns quietly when the list is null or empty. The same happens when no activity exists
        // to show the selection.
        if (devices.isNullOrEmpty()) return
        val activity = MyMainActivity.currentActivity() ?: return
        // A single stick is used without asking. With several, the dialog's answer is used, and
        // cancelling it ends the call.
        val entry = if (devices.size == 1) devices[0] else try {
            withContext(Dispatchers.Main) { showDeviceSelectionDialog(activity, devices) }
        } catch (_: CancellationException) {
            return
        }
        // The entry is wrapped in fresh references, with the second one empty.
        initializeDevice(activity, context.getSystemService(UsbManager::class.java), AtomicReference(entry), AtomicReference(null))
    }

    fun attachActivity(activity: MyMainActivity) {
        // Replaces the earlier reference. requestPermission prefers this activity as its context.
        this.activity = WeakReference(activity)
    }

    /** Asks the user's permission for the selected stick when it is not given yet, then opens it. */
    suspend fun openUsbDevice(manager: UsbManager, selected: AtomicReference<UsbDeviceEntry?>) {
        val entry = selected.get() ?: return
        // The user is asked only when permission is missing. A refusal becomes a SecurityException
        // naming the device.
        if (!manager.hasPermission(entry.usbDevice) && !requestPermission(manager, entry.usbDevice)) {
            throw SecurityException("No permission for ${entry.usbDevice.deviceName}")
        }
        // Opening the device runs on IO, off the main thread.
        withContext(Dispatchers.IO) { entry.open(manager) }
        // Recorded only after a successful open. A throwing open leaves opened unchanged.
        opened.set(entry)
    }

    private suspend fun requestPermission(manager: UsbManager, device: UsbDevice): Boolean {
        // Falls back to the application context, and answers false when neither is available.
        val context: Context = activity.get() ?: application ?: return false
        return withContext(Dispatchers.Main) {
            // Suspends until the permission broadcast arrives or the coroutine is cancelled.
            suspendCancellableCoroutine { cont ->
                val receiver = object : BroadcastReceiver() {
                    override fun onReceive(c: Context, intent: Intent) {
                        // Unregisters on the first reply. runCatching covers a receiver that
                        // cancellation already removed.
                        runCatching { context.unregisterReceiver(this) }
                        // Checks isActive so a cancelled continuation is not resumed.
                        if (cont.isActive) cont.resume(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                    }
                }
                val filter = IntentFilter(ACTION_USB_PERMISSION)
                if (Build.VERSION.SDK_INT >= 33) {
                    // RECEIVER_NOT_EXPORTED fits because the reply arrives through the app's own
                    // PendingIntent.
                    context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
                } else {
                    context.registerReceiver(receiver, filter)
                }
                cont.invokeOnCancellation { runCatching { context.unregisterReceiver(receiver) } }
                // From API 31 a mutability flag is required. The PendingIntent is mutable so the
                // system can add the grant extra to it.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
                // Limiting the intent to the app's package means only this app receives the reply.
                val intent = Intent(ACTION_USB_PERMISSION).setPackage(context.packageName)
                // Request code 0 with FLAG_UPDATE_CURRENT means repeated requests reuse one
                // PendingIntent and refresh its contents.
                manager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, flags))
            }
        }
    }

    /** Makes [blockDevice] of the stick opened last the current device; none closes the stick. */
    suspend fun selectBlockDevice(blockDevice: BlockDevice?) {
        // Taken and cleared, so each opened stick is handed over at most once.
        val entry = opened.getAndSet(null)
        if (blockDevice == null) {
            // With no block device, the opened stick is closed and the current device stays as it
            // was.
            entry?.close()
            return
        }
        // entry may be null when nothing was opened. The task still receives the block device.
        withContext(Dispatchers.IO) { SetCurrentDeviceTask(entry, blockDevice).run() }
    }

    /** Makes the picked image of [writer] the current device. */
    suspend fun writeTo(writer: BlockDeviceWriter) = setAsBlockDevice(writer)

    /** Makes the prepared [writer]'s device current; when it fails the checks, the writer is closed. */
    suspend fun setBlockDeviceWriter(writer: BlockDeviceWriter) {
        // Runs with no stick entry, so only the writer's device is offered.
        withContext(Dispatchers.IO) { SetCurrentDeviceTask(null, writer.device()).run() }
        // An identity check: the writer is kept only when its own device is now current. Otherwise
        // it is closed.
        if (current.get()?.blockDevice() === writer.device()) this.writer.set(writer) else writer.close()
    }

    /** Makes [device] (the SD card, opened by the caller) the current device. */
    suspend fun mountBlockDevice(device: BlockDevice) {
        // The caller opened the device, and the task receives it without a stick entry.
        withContext(Dispatchers.IO) { SetCurrentDeviceTask(null, device).run() }
    }

    /** Closes the current device unless a screen refuses (the caller asks it), with its file systems. */
    suspend fun eject() = closeDevice(true)

    /**
     * Closes the current device and tells the screens; with [unmount], the file systems mounted on
     * it are closed first.
     */
    suspend fun closeDevice(unmount: Boolean) {
        // A concurrent second call gets null, closes nothing and only notifies.
        val device = current.getAndSet(null)
        withContext(Dispatchers.IO) {
            val block = device?.blockDevice()
            if (unmount && block != null) {
                // Covers BravaLor instances on the device itself or on a partition of it. Each
                // close is wrapped so one failure does not stop the rest.
                BravaLor.getInstances().filter { it.device === block || (it.device as? PartitionBlockDevice)?.parent === block }
                    .forEach { runCatching { it.close() } }
            }
            // The device is closed after its file systems, and the writer after the device.
            device?.close()
            writer.getAndSet(null)?.close()
        }
        // Runs after the closes, so screens learn that no device is current only once it is
        // released.
        notifyDeviceChanged()
    }

    /** Closes a failure dialog left from an earlier device. */
    suspend fun reset() = withContext(Dispatchers.Main) {
        // Runs on the main thread because dismissing touches the dialog window.
        failureDialog.getAndSet(null)?.dismiss()
        failureShown.set(false)
    }

    /** The current device, null when there is none. */
    fun currentDevice(): AtomicReference<DeviceInfo?> = current

    /** The current device's name, empty when there is none. */
    fun getDeviceName(): String = current.get()?.name ?: ""

    /** The partitions of the current device (read when it became current), null when there is none. */
    fun getPartitions(): List<PartitionTable.Entry>? = current.get()?.partitions

    /** Tells the screens whether a device is current; watches a current stick for failures. */
    suspend fun notifyDeviceChanged() {
        // Reloads the partitions on the caller's dispatcher before switching to the main thread.
        current.get()?.reloadPartitionTable()
        withContext(Dispatchers.Main) {
            // LiveData is set on the main thread, after the reload.
            updateUsbAvailableStatus(current.get() != null)
            initObservers()
        }
    }

    /** True while a device is current. */
    fun usbAvailableState(): MutableLiveData<Boolean> = available

    fun stateObserver(): (Boolean) -> Unit = stateObserver

    /** Shows what went wrong with a device that did not become current. */
    suspend fun postDeviceResult(result: Result<Unit>) {
        // A success shows nothing. A failure shows its message through the failure dialog.
        result.exceptionOrNull()?.let { showError(getErrorMessage(it)) }
    }

    fun failure(error: Throwable): Result<Unit> = Result.failure(error)

    suspend fun showError(message: String) = showFailureDialog(message)

    /**
     * Errors without a message fall back to the localized unknown-error text.
     */
    fun getErrorMessage(error: Throwable): String = error.message ?: Utils.getStringResource(R.string.unknown_error)

    fun failureDialogShown(): AtomicBoolean = failureShown

    fun failureDialogRef(): AtomicReference<AlertDialog?> = failureDialog

    /** A failure that found no screen to show it on. */
    fun onFailureDialogSkipped() {
        Log.w(logTag(), "A device failure was not shown: no activity")
    }

    fun selectionDialogRef(): AtomicReference<AlertDialog?> = selectionDialog

    fun progressDialogRef(): AtomicReference<ProgressDialog> = progressDialog

    /** True while the attached devices are being listed. */
    fun devicesLoading(): AtomicBoolean = loading

    /** 0: the attached USB sticks are used; other modes (root) use other devices. */
    fun usbModeRef(): AtomicInteger = usbMode

    fun logTag(): String = "USB"
}

/** Waits until the attached devices are listed. */
suspend fun awaitUsbIdle() {
    // Polls every 50 ms and returns at once when no listing is running.
    while (USB.devicesLoading().get()) delay(50)
}
