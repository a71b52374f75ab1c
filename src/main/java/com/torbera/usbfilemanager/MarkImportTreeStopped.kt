/*
 * Stops an import at once: sets the cancel flag and clears the importing flag.
 */
package com.torbera.usbfilemanager

import kotlin.jvm.internal.Ref

/**
 * Sets cancellation and ends the importing state together, without asking for confirmation.
 */
fun markImportTreeStopped(cancelRequested: Ref.BooleanRef, importing: Ref.BooleanRef) {
    cancelRequested.element = true
    importing.element = false
}
