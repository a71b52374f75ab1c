package com.torbera.usbfilemanager

import androidx.lifecycle.lifecycleScope
import bravalor.BravaLor
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import pd.y0_2

// Runs the import on the view's lifecycle scope and clears the importing flag when done.
fun importTreeLaunch(
    totalSize: Long,
    path: String,
    importing: Ref.BooleanRef,
    fragment: FsViewerFragment,
    bravaLor: BravaLor
) {
    // lifecycleScope ties the work to the fragment's view, so the coroutine is cancelled when that
    // view is destroyed.
    fragment.viewLifecycleOwner.lifecycleScope.launch(y0_2.c()) {
        bravaLor.prepareImport(path)
        bravaLor.importFiles(path, totalSize)
        // Cleared only after both calls return.
        importing.element = false
    }
}
