/*
 * A RecyclerView adapter for one folder's files, with a selection mode. setFiles sorts and
 * replaces the list and always resets the selection. Each row binds its own listeners, which
 * either toggle a position in selectedItems or launch onClick in the given scope. The selection is
 * kept as positions rather than files, so it only holds for the list it was made on.
 */
package com.torbera.usbfilemanager

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import bravalor.FsFile
import bravalor.UsbFile
import com.torbera.commons.Utils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The files of the shown folder, folders first. A long press starts the selection and a tap then
 * checks or unchecks a row; outside the selection a tap hands the row to [onClick]. [path] is the
 * shown folder: setting it browses there. [selectedItems] holds the checked positions.
 */
class FileListAdapter(private val scope: CoroutineScope, private val onClick: suspend (FsFile) -> Unit) :
    RecyclerView.Adapter<FileListAdapter.Row>() {
    val path = MutableLiveData("/")
    /**
     * A sorted set, so getSelectedFiles returns files in list order rather than in click order.
     */
    val selectedItems: MutableSet<Int> = sortedSetOf()
    var selectionMode = false
        private set
    private var files: List<UsbFile> = emptyList()

    class Row(view: View) : RecyclerView.ViewHolder(view) {
        val check: CheckBox = view.findViewById(R.id.cb_select)
        val icon: ImageView = view.findViewById(R.id.image)
        val name: TextView = view.findViewById(R.id.text_name)
        val size: TextView = view.findViewById(R.id.text_size)
    }

    fun setFiles(list: List<UsbFile>) {
        // Folders sort before files (false orders before true), then by name ignoring case.
        // Example: [b.txt, Docs, a.txt] becomes [Docs, a.txt, b.txt].
        files = list.sortedWith(compareBy({ !it.isDir }, { it.fileName.lowercase() }))
        // The positions belong to the old list, so they are dropped along with it.
        selectedItems.clear()
        selectionMode = false
        notifyDataSetChanged()
    }

    /** Empties the list. */
    fun reset() = setFiles(emptyList())

    fun setSelectionMode(on: Boolean) {
        selectionMode = on
        notifyItemRangeChanged(0, itemCount)
    }

    /**
     * Positions past the end of the list are skipped rather than failing.
     */
    fun getSelectedFiles(): List<UsbFile> = selectedItems.mapNotNull { files.getOrNull(it) }

    override fun getItemCount(): Int = files.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Row(LayoutInflater.from(parent.context).inflate(R.layout.file_list_item, parent, false))

    override fun onBindViewHolder(holder: Row, position: Int) {
        val file = files[position]
        holder.icon.setImageResource(if (file.isDir) R.drawable.ic_folder else R.drawable.ic_file)
        holder.name.text = file.fileName
        holder.size.text = if (file.isDir) "" else Utils.formatBytesSiValue(file.fileSize)
        holder.check.visibility = if (selectionMode) View.VISIBLE else View.GONE
        holder.check.isChecked = position in selectedItems
        // The checkbox ignores taps, so only the row's own listener changes the check state.
        holder.check.isClickable = false
        holder.itemView.setOnClickListener {
            // The position is read when the click happens, since the position at bind time can be
            // out of date by then.
            val at = holder.bindingAdapterPosition
            if (at == RecyclerView.NO_POSITION) return@setOnClickListener
            if (selectionMode) toggle(at) else scope.launch { onClick(files[at]) }
        }
        holder.itemView.setOnLongClickListener {
            val at = holder.bindingAdapterPosition
            if (at != RecyclerView.NO_POSITION) {
                toggle(at)
                // A long press checks the row and enters selection mode. Because it toggles, a
                // long press on a row that is already checked unchecks it.
                setSelectionMode(true)
            }
            // Returning true consumes the long press, so no tap follows it.
            true
        }
    }

    private fun toggle(position: Int) {
        if (!selectedItems.remove(position)) selectedItems.add(position)
        notifyItemChanged(position)
    }
}
