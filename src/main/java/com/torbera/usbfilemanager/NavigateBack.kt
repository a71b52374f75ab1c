/*
 * A private alias that sends MainActivity's back handling through runHandleBackPress.
 */
package com.torbera.usbfilemanager

/**
 * Suspending wrapper so back-press handling can run from coroutine code on MainActivity.
 */
private suspend fun MainActivity.navigateBack() {
    runHandleBackPress()
}
