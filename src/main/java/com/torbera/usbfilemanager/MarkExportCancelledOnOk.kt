/*
 * Sets the shared cancel flag to true through its Ref holder, so any code holding the same Ref
 * sees the change.
 */
package com.torbera.usbfilemanager

import kotlin.jvm.internal.Ref

fun markExportCancelledOnOk(exportMessageCancelled: Ref.BooleanRef) {
    exportMessageCancelled.element = true
}
