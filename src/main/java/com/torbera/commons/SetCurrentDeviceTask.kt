/*
 * Makes a given block device the current device held by USB, then screens it. run wraps the setup
 * so that any error closes the device and shows a message. The setup resets USB, closes any device
 * already current, and loads a DeviceInfo built from the entry and the block device. File-backed
 * devices are published at once; other devices must open and pass test() first, and then face a
 * name check and an integrity check.
 */
package com.torbera.commons

import com.torbera.blockdevice.usb.UsbDeviceEntry
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import storage.BlockDevice
import storage.FileBlockDevice

class SetCurrentDeviceTask(
    private val deviceInfoEntry: UsbDeviceEntry?,
    private val blockDevice: BlockDevice,
) {

    /**
     * Any Throwable from the setup, even one raised after the device was published, closes the
     * device with USB.closeDevice(true) and shows the text from USB.getErrorMessage.
     */
    suspend fun run() {
        try {
            setAsCurrentDevice()
        } catch (e: Throwable) {
            USB.closeDevice(true)
            e.printStackTrace()
            USB.showError(
                USB.getErrorMessage(
                    e
                )
            )
        }
    }

    private suspend fun setAsCurrentDevice() {
        USB.reset()

        // A device that is already current is closed first, with a one-second pause before the new
        // one is loaded.
        if (USB.currentDevice().get() != null) {
            USB.closeDevice(true)
            delay(1000.milliseconds)
        }

        val deviceInfo = DeviceInfo()
        deviceInfo.setUsbDevice(deviceInfoEntry)
        deviceInfo.setBlockDevice(blockDevice)
        deviceInfo.load()

        // File-backed devices skip open and test, and also skip the name and integrity checks
        // below.
        if (blockDevice is FileBlockDevice) {
            deviceInfo.setTesting(false)
            USB.currentDevice().set(deviceInfo)
            USB.notifyDeviceChanged()
            return
        } else {
            if (!deviceInfo.open()) {
                deviceInfo.close()
                withContext(Dispatchers.Main) { setAsCurrentDeviceError() }
                return
            } else {
                val testResult = deviceInfo.test()
                // Any non-zero result from test() counts as failure. The device is closed and the
                // code goes to the error handler on the main dispatcher.
                if (testResult != 0) {
                    deviceInfo.close()
                    withContext(Dispatchers.Main) { setAsCurrentDeviceErrorCode(testResult) }
                    return
                } else {
                    deviceInfo.setTesting(false)
                    USB.currentDevice().set(deviceInfo)
                    USB.notifyDeviceChanged()
                }
            }
        }
        val badDevicesNames = listOf("UDisk")
        // The return inside this inline forEach leaves setAsCurrentDevice. A name match therefore
        // shows the eject dialog and skips the checks below.
        badDevicesNames.forEach {
            // Matches when the trimmed device name starts with a listed entry, ignoring case,
            // e.g. "UDISK" or "UDisk 2.0" match "UDisk".
            if (USB.getDeviceName().trim().startsWith(it, true)) {
                val errorText = Utils.getStringResource(R.string.critical_warning_bad_drive)
                val errorDesc = Utils.getFormattedString(
                    R.string.bad_device_detected_msg,
                    USB.getDeviceName().trim()
                )
                val closeText = Utils.getStringResource(R.string.close)
                Utils.showDialog(
                    errorText,
                    errorDesc,
                    Utils.getStringResource(R.string.eject),
                    closeText,
                    { ejectBadNamedDevice() }
                )
                return
            }
        }


        // fullCheck runs only when quickCheck passes, and a failure of either one shows the same
        // eject dialog.
        if (deviceInfo.quickCheck()) {
            if (!deviceInfo.fullCheck()) {
                showFailedCheckDialog()
            }
        } else {
            showFailedCheckDialog()
        }
    }


    fun showFailedCheckDialog() {
        val errorTitle = Utils.getStringResource(R.string.critical_warning_bad_drive)
        val errorDesc = Utils.getStringResource(R.string.bad_device_detected_msg2)
        val closeText = Utils.getStringResource(R.string.close)
        Utils.showDialog(
            errorTitle,
            errorDesc,
            Utils.getStringResource(R.string.eject),
            closeText,
            { ejectFailedCheckDevice() }
        )
    }
}
