package com.torbera.usbfilemanager

import bravalor.BravaLor
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

internal class ImportTreeFileCopySuspend(
    private val bravaLor: BravaLor,
    private val path: String,
    private val busy: Ref.BooleanRef,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(it: CoroutineScope) {
        bravaLor.importPath(path)
        // busy is cleared only after importPath returns; an exception leaves it true.
        busy.element = false
    }
}
