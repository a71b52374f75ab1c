/*
 * Fills each partition grid cell with the partition's name, type, free and total size, and the
 * same partition icon. A recycled view is reused; otherwise one is inflated. Values are looked up
 * by position in the fragment's viewModel.history.
 */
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
 * The partition grid of both file screens. Row contents come from fragment.viewModel.history (the
 * partitions) at the same position, not from the objects list given to the adapter, so both must
 * stay the same length.
 */
class PartitionGridAdapter(private val fragment: FileScreen, application: MyApplication, resource: Int, objects: List<Map<String, Any>?>) :
        ArrayAdapter<Map<String, Any>?>(application, resource, objects) {

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        // A recycled cell keeps its old views, so every field is set again below.
        val view = view ?: LayoutInflater.from(context).inflate(R.layout.partition_grid_item, parent, false)

        val tvName = view.findViewById<TextView>(R.id.text_name)
        val tvType = view.findViewById<TextView>(R.id.text_type)
        val tvSize = view.findViewById<TextView>(R.id.text_size)
        val imageView = view.findViewById<ImageView>(R.id.image)

        // This is read again on each call, so it reflects the current history and not a snapshot.
        val items = fragment.viewModel.history

        // A position past the end of history, a missing key or a null value each gives an empty
        // string.
        tvName?.text = items.getOrNull(position)?.getOrDefault("name", "") as String? ?: ""
        tvType?.text = items.getOrNull(position)?.getOrDefault("type", "") as String? ?: ""

        // Missing sizes count as 0 bytes, so an unknown partition still gets a size line.
        val volumeSize = items.getOrNull(position)?.getOrDefault("volumeSize", 0L) as Long? ?: 0L
        val availableSpace = items.getOrNull(position)?.getOrDefault("availableSpace", 0L) as Long? ?: 0L
        // The free space comes first, then the total, for example "available / volume".
        tvSize?.text = Utils.formatBytesSiValue(availableSpace) + " / " + Utils.formatBytesSiValue(volumeSize)

        imageView?.setImageDrawable(AppCompatResources.getDrawable(MyApplication.getApplication(), R.drawable.ic_partition))

        return view
    }
}
