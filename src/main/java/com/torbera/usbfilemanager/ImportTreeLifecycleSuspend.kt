/*
 * Starts the tree import on the fragment view's lifecycle scope, running ImportTreeFileCopySuspend
 * on Dispatchers.IO and returning its Job.
 */
package com.torbera.usbfilemanager

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import bravalor.BravaLor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

internal class ImportTreeLifecycleSuspend(
    private val fragment: Fragment,
    private val bravaLor: BravaLor,
    private val path: String,
    private val busy: Ref.BooleanRef,
) : suspend () -> Job {
    override suspend fun invoke(): Job {
        // The job is cancelled along with the view lifecycle, and this access throws if the view
        // does not exist yet.
        return fragment.viewLifecycleOwner.lifecycleScope.launch(
            Dispatchers.IO,
            block = ImportTreeFileCopySuspend(bravaLor, path, busy),
        )
    }
}
