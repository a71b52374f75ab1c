/*
 * Reloads the current directory listing into the fragment. Once the view-model state is ready, it
 * switches to the files view and shows a progress dialog. It then reads the list on the IO
 * dispatcher and either displays the items or shows an error dialog.
 */
package com.torbera.usbfilemanager

import com.torbera.commons.Utils
import bravalor.BravaLor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RebuildUiLoadFiles(private val fragment: FsViewerFragment) {
    suspend operator fun invoke() {
        val viewModel = fragment.viewModel
        // Returns silently unless info, a non-empty history, a non-negative index and a worker are
        // all present.
        if (viewModel.infoLiveData.value == null || viewModel.history.isEmpty() || viewModel.index < 0 || viewModel.worker == null) return

        withContext(Dispatchers.Main) { fragment.showFilesView() }

        fragment.viewModel.progressDialog.showDialog(
            Utils.getStringResource(com.torbera.commons.R.string.please_wait),
            Utils.getStringResource(com.torbera.commons.R.string.reading_data)
        )
        fragment.manager?.let { fragment.viewModel.progressDialog.attach(it, fragment.viewModel.progressDialog::class.java.name) }

        val conversion = withContext(Dispatchers.IO) { fragment.readFileListCoroutine() }

        // A null result, a non-SUCCESS status or a null item list all lead to the error dialog
        // instead of displaying files.
        if (conversion == null || conversion.status != BravaLor.BravaLorStatus.SUCCESS || conversion.items == null) {
            Utils.showDialog(
                Utils.getStringResource(com.torbera.commons.R.string.error),
                Utils.getStringResource(com.torbera.commons.R.string.can_not_open_directory) + "\n" + conversion?.message,
                Utils.getStringResource(com.torbera.commons.R.string.ok),
                null,
                null,
                null,
                null,
                null,
                null,
                null
            )
            return
        }

        fragment.displayFiles(conversion.items ?: arrayListOf())
    }
}
