package com.torbera.usbfilemanager

import bravalor.ConversionResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import storage.UriRandomAccess

/**
 * Suspends on the IO dispatcher until MainActivityOnCreate811 has handled the result.
 */
suspend fun MainActivityOnCreate81(result: ConversionResult<UriRandomAccess>) {	withContext(Dispatchers.IO) {
	MainActivityOnCreate811(result)
}}
