/*
 * Starts a background import on the fragment view's lifecycle scope and returns its Job:
 * prepareImport runs, then importFiles, then the shared importing flag is cleared.
 */
package com.torbera.usbfilemanager

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import bravalor.BravaLor
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Runs the import on the view's lifecycle scope and clears the importing flag when done.
fun importTreeLaunch(
    totalSize: Long,
    path: String,
    importing: Ref.BooleanRef,
    fragment: Fragment,
    bravaLor: BravaLor
) =
    // lifecycleScope ties the work to the fragment's view, so the coroutine is cancelled when that
    // view is destroyed.
    fragment.viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
        // These calls run in sequence; an exception from either ends the coroutine before the flag
        // is cleared.
        bravaLor.prepareImport(path)
        bravaLor.importFiles(path, totalSize)
        // Cleared only after both calls return.
        importing.element = false
    }
