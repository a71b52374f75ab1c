/*
 * Takes the result of opening a picked image. A success is wrapped in a block-device writer and
 * offered through the device dialog, and a failure is shown as an open-file error.
 */
package com.torbera.usbfilemanager

import com.torbera.commons.R
import com.torbera.commons.Utils
import bravalor.ConversionResult
import bravalor.BravaLorStatus
import storage.BlockDeviceWriter
import storage.UriRandomAccess

/**
 * Runs in the caller's context; onDeviceImagePicked calls it on the IO dispatcher.
 */
suspend fun offerPickedImage(result: ConversionResult<UriRandomAccess>) {	try {
	// Only a SUCCESS with a non-null value is offered in the device dialog; any status other than
	// FAILED is dropped without a message.
	if (result.status == BravaLorStatus.SUCCESS && result.value != null) {
		// The cast only narrows the nullable value that was checked just above.
		val blockDevice = result.value as UriRandomAccess
		val writer = BlockDeviceWriter(blockDevice)
		showDeviceDialog(writer)
	} else if (result.status == BravaLorStatus.FAILED) {
		// A null result.message appears as the text null, because Kotlin string concatenation
		// renders null that way.
		Utils.showDialog (
			title=Utils.getStringResource(R.string.error),
			message=Utils.getStringResource(R.string.error_open_file) + ": " + result.message,
			positiveText=Utils.getStringResource(R.string.ok)
		)
	}
} catch (error: Exception) {
	// Failures from offering the device, not only from opening, are shown with the same open-file
	// error text.
	Utils.showDialog (
		title=Utils.getStringResource(R.string.error),
		message=Utils.getStringResource(R.string.error_open_file) + ": " + error.message,
		positiveText=Utils.getStringResource(R.string.ok)
	)
}}
