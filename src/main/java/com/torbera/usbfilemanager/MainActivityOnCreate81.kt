package com.torbera.usbfilemanager

import bravalor.ConversionResult
import kotlinx.coroutines.withContext
import pd.y0_2
import storage.UriRandomAccess

/**
 * Suspends on the context from y0_2.c() until MainActivityOnCreate811 has handled the result.
 */
suspend fun MainActivityOnCreate81(result: ConversionResult<UriRandomAccess>) {	withContext(y0_2.c()) {
	MainActivityOnCreate811(result)
}}
