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

    suspend fun run() {
        try {
            setAsCurrentDevice()
        } catch (e: Throwable) {
            // Any failure closes the current device before the error is shown.
            USB.closeCurrentDevice(true)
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
        deviceInfoEntry?.device?.deviceName

        // An already open device is closed and given one second before the new one is loaded.
        if (USB.getCurrentDevice().get() != null) {
            USB.closeCurrentDevice(true)
            delay(1000.milliseconds)
        }

        val deviceInfo = DeviceInfo()
        deviceInfo.setUsbDevice(deviceInfoEntry)
        deviceInfo.setBlockDevice(blockDevice)
        deviceInfo.load()

        // File-backed devices become current without the open, test, bad-name or quick/full
        // checks.
        if (blockDevice is FileBlockDevice) {
            deviceInfo.setTesting(false)
            USB.getCurrentDevice().set(deviceInfo)
            USB.notifyDeviceChanged()
            return
        } else {
            if (!deviceInfo.open()) {
                deviceInfo.close()
                withContext(Dispatchers.Main, SetAsCurrentDeviceErrorCoroutine(null))
                return
            } else {
                val testResult = deviceInfo.test()
                // A non-zero result is an error code; the device is closed and never made current.
                if (testResult != 0) {
                    deviceInfo.close()
                    withContext(Dispatchers.Main, SetAsCurrentDeviceErrorCodeCoroutine(testResult, null))
                    return
                } else {
                    deviceInfo.setTesting(false)
                    USB.getCurrentDevice().set(deviceInfo)
                    USB.notifyDeviceChanged()
                }
            }
        }
        val badDevicesNames = listOf("UDisk")
        badDevicesNames.forEach {
            // Matches when the trimmed device name is a case-insensitive prefix of a listed entry,
            // e.g. "udi" or "UDISK" match "UDisk".
            if (it.startsWith(USB.getDeviceName().trim(), true)) {
                val errorText = AppUtils.getString(R.string.critical_warning_bad_drive)
                val errorDesc = AppUtils.formatString(
                    R.string.bad_device_detected_msg,
                    USB.getDeviceName().trim()
                )
                val closeText = AppUtils.getString(R.string.close)
                AppUtils.showDialog(
                    errorText,
                    errorDesc,
                    AppUtils.getString(R.string.eject),
                    closeText,
                    SetAsCurrentDeviceStep3Coroutine(null)
                )
                // The first match ends the task, so the quick and full checks are skipped.
                return
            }
        }


        // The full check runs only after a passing quick check; either failing shows the same
        // dialog.
        if (deviceInfo.quickCheck()) {
            if (!deviceInfo.fullCheck()) {
                showBadDeviceDialog2()
            }
        } else {
            showBadDeviceDialog2()
        }
    }


    fun showBadDeviceDialog2() {
        val errorTitle = AppUtils.getString(R.string.critical_warning_bad_drive)
        val errorDesc = AppUtils.getString(R.string.bad_device_detected_msg2)
        val closeText = AppUtils.getString(R.string.close)
        AppUtils.showDialog(
            errorTitle,
            errorDesc,
            AppUtils.getString(R.string.eject),
            closeText,
            SetAsCurrentDeviceStep4Coroutine(null)
        )
    }
}
