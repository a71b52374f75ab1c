package com.torbera.usbfilemanager

/**
 * Only ever sets isContentReady to false; nothing here marks content ready.
 */
fun MainActivity.dismissSplash() {
    isContentReady = false
}
