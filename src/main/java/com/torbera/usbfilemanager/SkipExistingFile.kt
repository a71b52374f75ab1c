package com.torbera.usbfilemanager

import kotlin.jvm.internal.Ref

/**
 * Always clears the first flag and sets the second, whatever they held.
 */
fun skipExistingFile(exportMessageCancelled: Ref.BooleanRef, secondExportMessageCancelled: Ref.BooleanRef) {
    exportMessageCancelled.element=false
    secondExportMessageCancelled.element=true
}
