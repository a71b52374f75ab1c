/*
 * Moves handling of a picked image's open result onto the IO dispatcher.
 */
package com.torbera.usbfilemanager

import bravalor.ConversionResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import storage.UriRandomAccess

/**
 * Suspends on the IO dispatcher until offerPickedImage has handled the result.
 */
suspend fun onDeviceImagePicked(result: ConversionResult<UriRandomAccess>) {	withContext(Dispatchers.IO) {
	// offerPickedImage catches its own exceptions and shows them.
	offerPickedImage(result)
}}
