/*
 * Releases the splash screen by clearing the activity's keepSplash flag.
 */
package com.torbera.usbfilemanager

/**
 * Only ever sets keepSplash to false, which lets the splash screen go.
 */
fun MainActivity.dismissSplash() {
    keepSplash = false
}
