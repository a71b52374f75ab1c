/*
 * Sets the second cancel flag when the export cancel dialog is confirmed.
 */
package com.torbera.usbfilemanager

import kotlin.jvm.internal.Ref

fun markListenerExportCancelledOnOk(secondExportMessageCancelled: Ref.BooleanRef) {
    // Writes through the shared Ref so the caller sees the cancellation.
    secondExportMessageCancelled.element = true
}
