/*
 * The file manager screen submits its device changes, partition taps, path changes and menu
 * actions to one JobQueue on the main dispatcher. Partitions read from USB fill viewModel.history.
 * A tapped partition is opened with BravaLor into viewModel.worker, and each new value of the
 * adapter's path queues onPathChanged to list that folder. Changes to the volume go through
 * change(), which sets loading, runs the operation on IO, reports a failure and reloads. While
 * loading, leaving the screen and both menus are blocked.
 */
package com.torbera.usbfilemanager

import android.app.Application
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import bravalor.BravaLor
import bravalor.BravaLor.BravaLorStatus
import bravalor.ConversionResult
import bravalor.UsbFile
import bravalor.copyUriFileToFile
import bravalor.listDir
import com.torbera.commons.BaseFragment
import com.torbera.commons.JobQueue
import com.torbera.commons.MyApplication
import com.torbera.commons.ProgressListener
import com.torbera.commons.USB
import com.torbera.commons.Utils
import databinding.FragmentFileManagerBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import storage.PartitionBlockDevice

/**
 * The file manager of the USB stick: the current device's partitions, then the files of the
 * mounted one. Its state is [viewModel], as the viewer's: the partitions (history), the mounted
 * one (index, worker), the shown folder (path, published by the files list) and the device flag
 * last seen (attached).
 */
class FileManagerFragment : BaseFragment(), FileScreen {
    /**
     * Set only between onCreateView and onDestroyView.
     */
    private var binding: FragmentFileManagerBinding? = null
    /** Runs the device, partition, listing and menu steps one after another. */
    private var queue: JobQueue? = null

    /**
     * These getters read through binding!!, so they throw if called after onDestroyView.
     */
    val tvPath: TextView get() = binding!!.tvPath
    val tvNoDevice: View get() = binding!!.tvNoDevice
    val tvNoPartitions: View get() = binding!!.tvNoPartitions
    val tvPleaseWait: View get() = binding!!.tvPleaseWait
    val filesView: View get() = binding!!.filesView
    val partitionsView: View get() = binding!!.partitionsView
    val partitionGrid: GridView get() = binding!!.partitionGrid

    private fun text(id: Int) = Utils.getStringResource(id)

    /**
     * Lets shared code toggle the busy state; turning it off also drops the selection through
     * endLoading.
     */
    override fun showLoading(on: Boolean) = if (on) startLoading() else endLoading()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return FragmentFileManagerBinding.inflate(inflater, container, false).also { binding = it }.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no binding there is no view to wire.
        val views = binding ?: return
        // A new queue for each view, running its steps on the main dispatcher; onDestroyView
        // cancels it.
        val steps = JobQueue(false, Dispatchers.Main).also { queue = it }
        // A tap on a folder sets the path, which the observer below turns into a listing. A tap on
        // a file does nothing here.
        val adapter = FileListAdapter(viewLifecycleOwner.lifecycleScope) { file -> if (file.isDir) viewModel.adapter?.path?.value = file.path }
        viewModel.adapter = adapter
        views.filesRecycleView.adapter = adapter
        // The grid is built over the history list itself, which reloadFiles fills.
        views.partitionGrid.adapter = PartitionGridAdapter(this, MyApplication.getApplication(), R.layout.partition_grid_item, viewModel.history)
        // Mounting is queued, so a tap made during another step waits its turn.
        views.partitionGrid.setOnItemClickListener { _, _, position, _ -> steps.submit { mountCoroutine(position) } }
        views.partitionGrid.setOnItemLongClickListener { _, tile, position, _ -> showPartitionMenu(tile, position); true }
        views.btnMore.setOnClickListener { showMenu(it) }
        // Starts in the no-device state until the availability step has run.
        showOnly(tvNoDevice)
        // A new view (the screen was recreated) shows the state again from the folder it holds.
        adapter.path.value = viewModel.path
        // Cleared with each new view, so for this view the device counts as not yet seen.
        viewModel.attached = false
        // LiveData delivers the current value once the view is started, so the path set above
        // leads to one listing step.
        adapter.path.observe(viewLifecycleOwner) { path -> steps.submit { onPathChanged(path) } }
        USB.usbAvailableState().observe(viewLifecycleOwner) { available ->
            steps.submit { withContext(Dispatchers.Main, UsbAvailableObserverSuspend(available, this@FileManagerFragment)) }
        }
    }

    override fun onDestroyView() {
        // The queue and the adapter end with the view; the view model keeps its state for the next
        // view.
        queue?.cancel()
        queue = null
        viewModel.adapter = null
        binding = null
        super.onDestroyView()
    }

    /** Leaving the screen closes the mounted file system and drops the state. */
    override fun onDestroy() {
        // On a configuration change the state is kept for the recreated fragment.
        if (activity?.isChangingConfigurations != true) viewModel.clear()
        super.onDestroy()
    }

    /** The stick stays while a copy or a change runs. */
    override fun canLeave(): Boolean = viewModel.loadingState.value != true

    override suspend fun canNavigateBack(): Boolean = backOrUp()

    /** Shows what the state holds: no device, the partitions (read once a device) or the files. */
    override suspend fun reloadFiles() {
        // Queued steps can run after the view is gone; without a binding there is nothing to show.
        if (binding == null) return
        val device = USB.currentDevice().get()?.blockDevice()
        // A device with no block device shows no-device, the same as an absent one.
        if (USB.usbAvailableState().value != true || device == null) return showOnly(tvNoDevice)
        // Partitions are read once per device; emptying the history, as renamePartition does,
        // forces a fresh read.
        if (viewModel.history.isEmpty()) {
            showOnly(tvPleaseWait)
            viewModel.history.addAll(partitionItems(device, USB.getPartitions().orEmpty()))
            refreshPartitionGrid()
        }
        // A device whose partition read gives no entries shows the no-partitions text.
        if (viewModel.history.isEmpty()) return showOnly(tvNoPartitions)
        // An index below 0 or no worker means nothing is mounted, so the partition grid is shown.
        if (viewModel.index < 0 || viewModel.worker == null) return showOnly(partitionsView)
        loadDirectoryCoroutine()
        viewModel.progressDialog.dismiss()
    }

    private fun showOnly(view: View) {
        // Exactly one of the five areas is visible; identity comparison picks it.
        for (v in listOf(tvNoDevice, tvNoPartitions, tvPleaseWait, partitionsView, filesView)) {
            v.visibility = if (v === view) View.VISIBLE else View.GONE
        }
    }

    fun displayFiles(files: ArrayList<UsbFile>) {
        viewModel.adapter?.setFiles(files)
        // The path label shows the view model's path, not one taken from the files.
        tvPath.text = viewModel.path
    }

    fun getSelectedFiles(): List<UsbFile> = viewModel.adapter?.getSelectedFiles() ?: emptyList()

    /** Mounts the partition at [index] of the current device and shows its root. */
    suspend fun showMountedPartitions(index: Int) {
        val entry = USB.getPartitions()?.getOrNull(index)
        val device = USB.currentDevice().get()?.blockDevice()
        // An index out of range or a missing device leaves fs null, which leads to the error
        // dialog below.
        val fs = if (entry == null || device == null) null else BravaLor.Factory.create(PartitionBlockDevice(device, entry.offset, entry.length))
        val result = fs?.open()
        if (fs == null || result?.status != BravaLorStatus.SUCCESS) {
            viewModel.progressDialog.dismiss()
            return Utils.showDialog(text(R.string.error),
                text(R.string.can_not_open_partition) + "\n" + (result?.message ?: ""), text(R.string.ok))
        }
        // worker and index are set only after a successful open, so a failed mount leaves the
        // earlier ones in place.
        viewModel.worker = fs
        viewModel.index = index
        // The path reset and the reload run on Main because they touch the views.
        withContext(Dispatchers.Main) {
            UsbResetPathSuspend(this@FileManagerFragment)(this)
            reloadFiles()
        }
    }

    /** The export (body of the file manager's copy): the selection into [outDir], with progress, replace / skip and cancel. */
    suspend fun copyFiles(context: Context, selectedFiles: Set<UsbFile>, outDir: DocumentFile, progressListener: ProgressListener) {
        // The finally block closes the progress dialog and clears loading even when the export
        // throws or is cancelled.
        try {
            withContext(Dispatchers.IO) {
                // The casts require progressListener to be a Fragment and context an Application;
                // otherwise a ClassCastException is thrown before any copying.
                ExportFilesCoroutine(progressListener as Fragment, selectedFiles, this@FileManagerFragment, outDir,
                    mutableSetOf(), context as Application).run()
            }
        } finally {
            viewModel.progressDialog.dismiss()
            endLoading()
        }
    }

    /** The file menu; the selection is made by a long press on a row. */
    private fun showMenu(anchor: View) {
        // There is no menu without a mounted volume, or while a step is busy.
        if (viewModel.worker == null || viewModel.index < 0 || viewModel.loadingState.value == true) return
        val popup = PopupMenu(anchor.context, anchor)
        popup.inflate(R.menu.file_menu_items)
        popup.setOnMenuItemClickListener { item -> onMenuItem(item.itemId); true }
        popup.show()
    }

    private fun onMenuItem(id: Int) {
        val adapter = viewModel.adapter ?: return
        val fs = viewModel.worker ?: return
        // Captured now, so every action uses the selection as it was when the menu item was
        // picked.
        val selected = checkedFiles()
        // The trailing slash is dropped so children join with a single slash. The root "/" becomes
        // "", and "$folder/$name" then gives "/name".
        val folder = viewModel.path.trimEnd('/')
        when (id) {
            // The answer gets one leading slash and no trailing one; " docs/a/ " becomes
            // "/docs/a". Setting the path queues a listing.
            R.id.menuItem_change_path -> ask(R.string.change_path, viewModel.path, true) { path ->
                withContext(Dispatchers.Main) { adapter.path.value = "/" + path.trim().trim('/') }
            }
            R.id.menuItem_create_dir -> ask(R.string.create_dir, "", false) { name -> change { fs.createDir("$folder/$name") } }
            // Rename acts only when exactly one item is selected; otherwise nothing happens.
            R.id.menuItem_rename -> selected.singleOrNull()?.let { file ->
                ask(R.string.rename, file.fileName, false) { name -> change { fs.rename(file.path, "$folder/$name") } }
            }
            R.id.menuItem_delete -> if (selected.isNotEmpty()) change {
                // Every delete runs, then the first failure is reported; earlier deletions stay
                // done.
                selected.map { if (it.isDir) fs.deleteDir(it.path) else fs.deleteFile(it.path) }.firstOrNull { it.status != BravaLorStatus.SUCCESS }
            }
            R.id.menuItem_select_all -> {
                // If every row is already checked in selection mode, the action clears the
                // selection; otherwise it selects all.
                if (adapter.selectionMode && adapter.selectedItems.size == adapter.itemCount) deselectAll() else selectAll()
                adapter.notifyItemRangeChanged(0, adapter.itemCount)
            }
            // The folders are listed in a queued step before the folder picker opens.
            R.id.menuItem_export_file -> if (selected.isNotEmpty()) queue?.submit {
                // A folder goes with everything under it.
                val files = linkedSetOf<UsbFile>()
                for (file in selected) {
                    files.add(file)
                    // The linked set drops duplicates and keeps insertion order, so each folder
                    // comes before what listDir adds for it.
                    if (file.isDir) fs.listDir(file.path, files)
                }
                Utils.requestDocuments("rw") { onExportFolderPicked(it, files) }
            }
            R.id.menuItem_import_file -> Utils.requestItems("r") { result ->
                val picked = result.data ?: return@requestItems
                // The picked item is closed straight away; only its URI is used after this.
                withContext(Dispatchers.IO) { picked.close() }
                // Without a document name, the import uses "file".
                val name = DocumentFile.fromSingleUri(MyApplication.getApplication(), picked.uri)?.name ?: "file"
                queue?.submit {
                    // The copy runs on IO in the view's lifecycle scope, so it is cancelled when
                    // the view is destroyed.
                    importInto(fs, R.string.import_file, name, { ImportCancelDialogSuspend(it) }, { copyUriFileToFile(MyApplication.getApplication(), picked.uri, it, null) }) { path, busy ->
                        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) { ImportFileCopySuspend(fs, path, busy)() }
                    }
                }
            }
            R.id.menuItem_import_directory -> Utils.requestDocuments("r") { result ->
                val picked = result.data ?: return@requestDocuments
                queue?.submit {
                    importInto(fs, R.string.import_directory, picked.name ?: "folder", { ImportTreeCancelDialogSuspend(it) }, { stageTree(picked, it) }) { path, busy ->
                        ImportTreeLifecycleSuspend(this@FileManagerFragment, fs, path, busy)()
                    }
                }
            }
        }
    }

    /** Asks for a name (or a path, with [paths]) under [title], starting from [value]; a blank answer does nothing. */
    private fun ask(title: Int, value: String, paths: Boolean, onAnswer: suspend (String) -> Unit) =
        Utils.showOptionsDialog(text(title), value, null, -1, paths, text(R.string.ok), null, text(R.string.cancel),
            { answer -> if (answer.isNotBlank()) onAnswer(answer.trim()) })

    /** Runs [op] on the mounted volume while busy, shows its failure, then lists the folder again. */
    private fun change(op: suspend () -> ConversionResult<Unit>?) = queue?.submit {
        // Loading is raised first, so the menus and leaving the screen are blocked while op runs.
        startLoading()
        val failed = try {
            // failed is null on success or when op returns null; otherwise it is the message, or
            // "" if there is none. An exception with no message also gives "", which is shown as
            // unknown_error.
            withContext(Dispatchers.IO) { op() }?.takeIf { it.status != BravaLorStatus.SUCCESS }?.let { it.message ?: "" }
        } catch (e: Exception) {
            e.message ?: ""
        }
        // Cleared whether op succeeded or failed.
        endLoading()
        if (failed != null) Utils.showDialog(text(R.string.error), failed.ifEmpty { text(R.string.unknown_error) }, text(R.string.ok))
        // The folder is listed again in every case, including after a failure.
        reloadFiles()
    }

    /** Long press on a partition: its menu, with the rename of its volume label. */
    private fun showPartitionMenu(tile: View, position: Int) {
        // No partition menu while a step is busy.
        if (viewModel.loadingState.value == true) return
        val popup = PopupMenu(tile.context, tile)
        popup.inflate(R.menu.partition_context_menu)
        popup.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.menu_rename_partition) {
                // The dialog starts from the tile's current name in history, or from an empty
                // string.
                ask(R.string.rename_partition, viewModel.history.getOrNull(position)?.get("name") as? String ?: "", false) { label ->
                    queue?.submit { renamePartition(position, label) }
                }
            }
            true
        }
        popup.show()
    }

    /** Sets the volume label of the partition at [position], then reads the partitions again. */
    private suspend fun renamePartition(position: Int, label: String) {
        // If the partition or the device is gone, the rename ends without a message.
        val entry = USB.getPartitions()?.getOrNull(position) ?: return
        val device = USB.currentDevice().get()?.blockDevice() ?: return
        startLoading()
        val result = withContext(Dispatchers.IO) {
            // A separate file system instance is opened just for the label, apart from the mounted
            // worker.
            val fs = BravaLor.Factory.create(PartitionBlockDevice(device, entry.offset, entry.length))
            // A null instance becomes a FAILED result with no message.
            val opened = fs?.open() ?: ConversionResult(BravaLorStatus.FAILED)
            // The instance is closed only on the path where the open succeeded.
            if (fs == null || opened.status != BravaLorStatus.SUCCESS) opened else fs.setVolumeName(label).also { fs.close() }
        }
        endLoading()
        if (result.status != BravaLorStatus.SUCCESS) {
            Utils.showDialog(text(R.string.error), result.message ?: text(R.string.unknown_error), text(R.string.ok))
        }
        // Emptying the history makes reloadFiles read the partitions again, which picks up the new
        // label.
        viewModel.history.clear()
        reloadFiles()
    }
}
