package com.torbera.usbfilemanager

import com.torbera.commons.Utils
import bravalor.ConversionResult
import bravalor.BravaLor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RebuildUiLoadFiles(private val fragment: FsViewerFragment) {
    suspend operator fun invoke() {
        val viewModel = fragment.viewModel
        // Returns without showing anything unless partition data is loaded, the list is non-empty,
        // a partition is selected and a root exists.
        if (viewModel.partitionsData.value == null || viewModel.partitions.isEmpty() || viewModel.selectedPartition < 0 || viewModel.currentRoot == null) return

        // The file view is made visible on the main thread before the listing starts, so the
        // progress dialog appears over it.
        withContext(Dispatchers.Main) { ShowFilesViewCoroutine(fragment).invoke() }

        fragment.viewModel.progressHost.show(
            Utils.getString(com.torbera.commons.R.string.please_wait),
            Utils.getString(com.torbera.commons.R.string.reading_data)
        )
        fragment.hostFragmentManager()?.let { fragment.viewModel.progressHost.showIn(it, fragment.viewModel.progressHost::class.java.name) }

        var conversion: ConversionResult?
        conversion = withContext(Dispatchers.IO) { ListFilesCoroutine(fragment).invoke() }

        if (conversion == null || conversion.status != BravaLor.BravaLorStatus.SUCCESS || conversion.items == null) {
            Utils.showDialog(
                Utils.getString(com.torbera.commons.R.string.error),
                Utils.getString(com.torbera.commons.R.string.can_not_open_directory) + "\n" + conversion?.message,
                Utils.getString(com.torbera.commons.R.string.ok),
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

        // Items are non-null after the check above; the empty-list fallback only satisfies the
        // nullable type.
        val files = conversion.items ?: arrayListOf()
        fragment.displayFiles(files)
    }
}
