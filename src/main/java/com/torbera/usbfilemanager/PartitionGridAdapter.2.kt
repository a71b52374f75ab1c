package com.torbera.usbfilemanager

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources

import com.torbera.commons.MyApplication
import com.torbera.commons.Utils

/**
 * Rows are read by position from fragment.viewModel.partitions, not from the objects list given to
 * ArrayAdapter, so both must stay the same length.
 */
class PartitionGridAdapter(private val fragment: FsViewerFragment, private val application: MyApplication, private val resource: Int, objects: List<Map<String, Any>>) : ArrayAdapter<Map<String, Any>>(application, resource, objects) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row view is reused and only its texts and icon are overwritten.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.partition_grid_item, parent, false)

        val tvName: TextView = view.findViewById(R.id.text_name)
        val tvType: TextView = view.findViewById(R.id.text_type)
        val tvSize: TextView = view.findViewById(R.id.text_size)
        val iv: ImageView = view.findViewById(R.id.image)

        // A position past the end or a missing key gives empty text and zero sizes; a value of
        // another type under a key throws ClassCastException.
        val map = fragment.viewModel.partitions.getOrNull(position)
        val name = map?.getOrDefault("name", "") as String? ?: ""
        tvName.setText(name)
        val map1 = fragment.viewModel.partitions.getOrNull(position)
        val type = map1?.getOrDefault("type", "") as String? ?: ""
        tvType.setText(type)
        val map2 = fragment.viewModel.partitions.getOrNull(position)
        val volumeSize = map2?.getOrDefault("volumeSize", 0L) as Long? ?: 0L
        val map3 = fragment.viewModel.partitions.getOrNull(position)
        val free = map3?.getOrDefault("availableSpace", 0L) as Long? ?: 0L

        // Free space comes first, then total volume size.
        tvSize.setText(Utils.formatBytesSiValue(free) + " / " + Utils.formatBytesSiValue(volumeSize))

        iv.setImageDrawable(AppCompatResources.getDrawable(MyApplication.instance, R.drawable.ic_partition))

        return view
    }
}
