package com.torbera.usbfilemanager

import androidx.fragment.app.FragmentManager
import bravalor.BravaLor
import com.torbera.commons.BaseFragment
import com.torbera.commons.MyApplication
import com.torbera.commons.Utils
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import partitions.PartitionTable
import storage.BlockDevice
import storage.PartitionBlockDevice

/**
 * What the shared file handlers (export, open, import, the partition grid, the listing) need from
 * a file screen: the file-system viewer and the USB file manager both are one.
 */
interface FileScreen {
    /** The screens' state: one holder, the one whose loading flag the ads check before they show. */
    val viewModel: MyApplication.FragmentState get() = MyApplication.FragmentState.getFragmentState()

    /** Where the screen's dialogs go, null while it is not added. */
    val manager: FragmentManager? get() = (this as? BaseFragment)?.fragmentManagerOrNull()

    /** "1.2 MB/s" for [bytes] copied in [ms] milliseconds. */
    fun computeSpeed(bytes: Long, ms: Long): String? = Utils.formatBytesSiValue(bytes * 1000 / max(1L, ms)) + "/s"

    /** One partition-grid item an entry of [device]'s table: its volume name, type and space, or the table's data when unknown. */
    suspend fun partitionItems(device: BlockDevice, entries: List<PartitionTable.Entry>): List<Map<String, Any>> = withContext(Dispatchers.IO) {
        entries.mapIndexed { i, e ->
            val fs = BravaLor.Factory.create(PartitionBlockDevice(device, e.offset, e.length))
            val open = fs?.takeIf { it.open().status == BravaLor.BravaLorStatus.SUCCESS }
            mapOf<String, Any>(
                "name" to (open?.getVolumeName() ?: e.name).ifEmpty { Utils.getFormattedString(R.string.partition_n, i + 1) },
                "type" to (fs?.fileSystemType?.name ?: Utils.getStringResource(R.string.unknown)),
                "volumeSize" to (open?.getTotalSpace() ?: e.length),
                "availableSpace" to (open?.getFreeSpace() ?: 0L),
                "offset" to e.offset, "length" to e.length,
            ).also { open?.close() }
        }
    }
}
