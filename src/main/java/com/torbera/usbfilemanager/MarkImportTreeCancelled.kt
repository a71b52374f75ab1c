/*
 * A suspending no-argument function object that marks an import as cancelled through a shared
 * flag.
 */
package com.torbera.usbfilemanager

import kotlin.jvm.internal.Ref

internal class MarkImportTreeCancelled(
    private val cancelled: Ref.BooleanRef,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Same effect as ImportTreeCancelConfirmAction: it only sets the shared cancel flag.
        cancelled.element = true
    }
}
