/*
 * Builds the test block device from the external directory result.
 */
package com.torbera.commons

import android.app.Application

fun launchTestBlockDevice(size: Long?, app: Application) {
    AppContextHolder.withExternalDirectory { result ->
        setupTestBlockDevice(result, size, app)
    }
}
