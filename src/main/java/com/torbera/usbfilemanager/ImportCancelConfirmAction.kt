/*
 * Sets the shared cancelled flag to true when run as a suspend action.
 */
package com.torbera.usbfilemanager

import kotlin.jvm.internal.Ref

internal class ImportCancelConfirmAction(
    private val cancelled: Ref.BooleanRef,
) : suspend () -> Unit {
    override suspend fun invoke() {
        cancelled.element = true
    }
}
