/*
 * Marks the import as cancelled and no longer running by writing both shared flag refs.
 */
package com.torbera.usbfilemanager

import kotlin.jvm.internal.Ref

class ResetImportFlags(
    private val cancelledRef: Ref.BooleanRef,
    private val importingRef: Ref.BooleanRef
) {
    operator fun invoke() {
        cancelledRef.element = true
        importingRef.element = false
    }
}
