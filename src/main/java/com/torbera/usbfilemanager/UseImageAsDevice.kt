/*
 * Makes an opened image the current USB device unless one is already current. The write runs on
 * the IO dispatcher, and failures appear in an error dialog.
 */
package com.torbera.usbfilemanager

import com.torbera.commons.R
import com.torbera.commons.ToastUtils
import com.torbera.commons.USB
import com.torbera.commons.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import storage.BlockDeviceWriter

/**
 * The device check and the toast run in the caller's context; only the write moves to IO.
 */
suspend fun useImageAsDevice(blockDeviceWriter: BlockDeviceWriter) {	try {
	// Only one device at a time: while one is current, show a toast and start nothing.
	if (USB.currentDevice().get() != null) {
	    // Another device is already mounted
		ToastUtils.showToast(Utils.getStringResource (R.string.please_eject_current_device_first))
	    return
	}
	// Waits for the write, so the catch below shows its failures too.
	withContext(Dispatchers.IO) {
		makeCurrentDevice(blockDeviceWriter)
	}
} catch (e: Exception) {
	// Reached by errors from the device check or from the write.
	Utils.showDialog (
		title=Utils.getStringResource (R.string.error),
		message=Utils.getStringResource (R.string.can_not_open_partition) + "\n" + e.message,
		positiveText=Utils.getStringResource (R.string.ok)
	)
}}
