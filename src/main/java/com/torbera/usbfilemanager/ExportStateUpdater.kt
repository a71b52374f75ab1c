/*
 * Marks the export as completed and clears the busy flag, both through shared references.
 */
package com.torbera.usbfilemanager

import kotlin.jvm.internal.Ref

class ExportStateUpdater(
    private val completed: Ref.BooleanRef,
    private val busy: Ref.BooleanRef,
) {
    suspend operator fun invoke() {
        completed.element = true
        busy.element = false
    }
}
