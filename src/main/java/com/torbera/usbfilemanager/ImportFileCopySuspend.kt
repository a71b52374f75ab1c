/*
 * Copies path through BravaLor, then clears the shared busy flag.
 */
package com.torbera.usbfilemanager

import bravalor.BravaLor
import kotlin.jvm.internal.Ref

internal class ImportFileCopySuspend(
    private val bravaLor: BravaLor,
    private val path: String,
    private val busy: Ref.BooleanRef,
) : suspend () -> Unit {
    override suspend fun invoke() {
        bravaLor.copyFile(path)
        // An exception from copyFile skips this line and leaves busy true.
        busy.element = false
    }
}
