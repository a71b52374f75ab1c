/*
 * Imports one path on the IO dispatcher within the fragment's view-lifecycle scope, then clears
 * the shared importing flag.
 */
package com.torbera.usbfilemanager

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import bravalor.BravaLor
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LaunchImportJob(
    private val fragment: Fragment,
    private val bravaLor: BravaLor,
    private val path: String,
    private val importing: Ref.BooleanRef
) {
    operator fun invoke() =
        fragment.viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            bravaLor.importPath(path)
            // Cleared only after importPath returns, so other holders of the ref see true
            // throughout.
            importing.element = false
        }
}
