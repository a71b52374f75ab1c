/*
 * Resets the shared cancel flag to false by writing through its Ref holder.
 */
package com.torbera.usbfilemanager

import kotlin.jvm.internal.Ref

fun clearExportCancelFlag(exportMessageCancelled: Ref.BooleanRef) {
    exportMessageCancelled.element = false
}
