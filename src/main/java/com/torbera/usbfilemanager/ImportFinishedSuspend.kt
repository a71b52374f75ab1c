/*
 * Ends an import by setting cancelled to true and busy to false on the shared flags.
 */
package com.torbera.usbfilemanager

import kotlin.jvm.internal.Ref

internal class ImportFinishedSuspend(
    private val cancelled: Ref.BooleanRef,
    private val busy: Ref.BooleanRef,
) : suspend () -> Unit {
    override suspend fun invoke() {
        cancelled.element = true
        busy.element = false
    }
}
