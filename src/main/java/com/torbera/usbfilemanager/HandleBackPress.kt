/*
 * Back-press handling for MainActivity, called from its back callback's coroutine.
 */
package com.torbera.usbfilemanager

/**
 * Suspending entry point that hands all back-press handling to runHandleBackPress.
 */
suspend fun MainActivity.handleBackPress() {
    runHandleBackPress()
}
