/*
 * Hosts the file-system viewer screen and drives it from view-model state. Button and grid
 * callbacks, along with the observers of the adapter path and the picked image, submit their work
 * to one Main-dispatcher job queue, so device changes, mounts and listings run in order.
 * reloadFiles picks the view from that state: no available image shows the pick and create
 * buttons, no partition list reads the table, no chosen partition shows the grid, and otherwise
 * the files are listed. Creating an image, mounting, opening a file, exporting and importing each
 * wrap their work in the shared progress dialog and the loading flag.
 */
package com.torbera.usbfilemanager

import android.app.Application
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.TextView
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import bravalor.BravaLor
import bravalor.BravaLor.BravaLorStatus
import bravalor.ConversionResult
import bravalor.FsFile
import bravalor.UsbFile
import bravalor.copyUriFileToFile
import bravalor.listDir
import com.torbera.commons.BaseFragment
import com.torbera.commons.JobQueue
import com.torbera.commons.MyApplication
import com.torbera.commons.ProgressListener
import com.torbera.commons.Utils
import com.torbera.commons.formatFileDevice
import databinding.FragmentFsViewerBinding
import java.io.File
import java.io.IOException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import partitions.PartitionTable
import storage.BlockDevice
import storage.BlockDeviceWriter
import storage.PartitionBlockDevice
import storage.UriBlockDevice

/**
 * The file-system viewer: pick an image file or create one, then browse its partitions. Its state
 * is [viewModel]: the picked image (infoLiveData), its partitions (history), the mounted one
 * (index, worker) and the shown folder (path, published by the files list).
 */
class FsViewerFragment : BaseFragment(), FileScreen {
    /**
     * Set in onCreateView and cleared in onDestroyView, so the view getters below throw outside
     * that span.
     */
    private var binding: FragmentFsViewerBinding? = null
    /** Runs the device, partition and listing steps one after another. */
    private var queue: JobQueue? = null

    val tvPath: TextView get() = binding!!.tvPath
    val filesView: View get() = binding!!.filesView
    val partitionsView: View get() = binding!!.partitionsView
    val btnPick: View get() = binding!!.btnPick
    val btnCreate: View get() = binding!!.btnCreate
    val tvPleaseWait: View get() = binding!!.tvPleaseWait

    private fun text(id: Int, vararg args: Any) = Utils.getFormattedString(id, *args)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return FragmentFsViewerBinding.inflate(inflater, container, false).also { binding = it }.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val views = binding ?: return
        // The queue belongs to this view and is cancelled in onDestroyView, so queued steps do not
        // outlive their views.
        val steps = JobQueue(false, Dispatchers.Main).also { queue = it }
        val adapter = FileListAdapter(viewLifecycleOwner.lifecycleScope, FileClickHandler(this))
        viewModel.adapter = adapter
        views.filesRecycleView.adapter = adapter
        // The grid shows viewModel.history itself, so readPartitions appends to that list and
        // notifies the adapter.
        views.partitionGrid.adapter = PartitionGridAdapter(this, MyApplication.getApplication(), R.layout.partition_grid_item, viewModel.history)
        // Mounting goes through the queue, so it cannot interleave with a listing or a device
        // change.
        views.partitionGrid.setOnItemClickListener { _, _, position, _ -> steps.submit { mount(position) } }
        views.btnPick.setOnClickListener {
            // The old image is released before the picker opens.
            dropDevice()
            Utils.requestItems("rw") { openPickedImage(it) }
        }
        views.btnCreate.setOnClickListener { Utils.requestMap { withContext(Dispatchers.Main) { checkSpaceForImage(it) } } }
        views.btnMore.setOnClickListener { showMenu(it) }
        // A new view (the screen was recreated) shows the state again from the folder it holds.
        adapter.path.value = viewModel.path
        viewModel.attached = false
        // Each path change and each image change is queued. LiveData delivers a value already set
        // when observing starts, so the restored state runs once through both.
        adapter.path.observe(viewLifecycleOwner) { path -> steps.submit { onPathChanged(path) } }
        viewModel.infoLiveData.observe(viewLifecycleOwner) { writer -> steps.submit { onDeviceChanged(writer) } }
    }

    override fun onDestroyView() {
        // Cancels the waiting and running queued steps together with the view.
        queue?.cancel()
        queue = null
        // The adapter belongs to this view, and the next view creates another one.
        viewModel.adapter = null
        binding = null
        super.onDestroyView()
    }

    /** Leaving the screen closes the image and drops the state. */
    override fun onDestroy() {
        // On a configuration change the state and the open image carry over to the new fragment.
        if (activity?.isChangingConfigurations != true) {
            val writer = viewModel.infoLiveData.value
            // The writer is read before clear so it can still be closed, and the close runs in an
            // IO scope of its own.
            viewModel.clear()
            writer?.let { CoroutineScope(Dispatchers.IO).launch { it.close() } }
        }
        super.onDestroy()
    }

    /** The image stays while a copy or a listing runs. */
    override fun canLeave(): Boolean = viewModel.loadingState.value != true

    override suspend fun canNavigateBack(): Boolean = backOrUp()

    override fun showLoading(on: Boolean) = if (on) startViewerLoading(this) else endViewerLoading(this)

    /** Shows what the state holds: the pick and create buttons, the partitions or the files. */
    override suspend fun reloadFiles() {
        val writer = viewModel.infoLiveData.value
        // An image whose availability is not true counts as none.
        if (writer == null || writer.availability.value != true) return ShowPickerButtonsAction(this)()
        // An empty history means the partition table has not been read for this image yet.
        if (viewModel.history.isEmpty()) return readPartitions(writer)
        // A negative index means no partition is mounted, so the grid shows.
        if (viewModel.index < 0) return showPartitions()
        RebuildUiLoadFiles(this)()
        // Closes the progress dialog that mount leaves open before it reloads.
        viewModel.progressDialog.dismiss()
    }

    fun showFilesView() {
        filesView.visibility = View.VISIBLE
        partitionsView.visibility = View.GONE
        tvPleaseWait.visibility = View.GONE
    }

    fun displayFiles(files: ArrayList<UsbFile>) {
        viewModel.adapter?.setFiles(files)
        tvPath.text = viewModel.path
    }

    /** One grid item a partition: its volume name, type and space, or the table's data when unknown. */
    private suspend fun readPartitions(writer: BlockDeviceWriter) {
        ShowPleaseWaitView(this)()
        val device = writer.device()
        // A null table gives null items, which leads back to the buttons and an error.
        val items = withContext(Dispatchers.IO) { PartitionTable.read(device)?.entries }?.let { partitionItems(device, it) }
        if (items == null) {
            ShowPickerButtonsAction(this)()
            return Utils.showDialog(text(R.string.error), text(R.string.can_not_open_partition), text(R.string.ok))
        }
        // Appended, not replaced, which holds because reloadFiles calls this only while history is
        // empty.
        viewModel.history.addAll(items)
        (binding?.partitionGrid?.adapter as? PartitionGridAdapter)?.notifyDataSetChanged()
        showPartitions()
    }

    private suspend fun showPartitions() {
        filesView.visibility = View.GONE
        partitionsView.visibility = View.VISIBLE
        FinishRebuildUI(this)()
    }

    /** Mounts the partition at [position] of the grid and shows its root. */
    private suspend fun mount(position: Int) {
        // A tap is ignored when the image is gone or the grid position no longer exists.
        val writer = viewModel.infoLiveData.value ?: return
        val item = viewModel.history.getOrNull(position) ?: return
        viewModel.progressDialog.showDialog(text(R.string.please_wait), text(R.string.mounting))
        manager?.let { viewModel.progressDialog.attach(it, null) }
        // The previous partition's file system is closed before another is opened.
        viewModel.worker?.close()
        viewModel.worker = null
        // Offset and length come from the grid item built by partitionItems, where they are stored
        // as Long.
        val fs = BravaLor.Factory.create(PartitionBlockDevice(writer.device(), item["offset"] as Long, item["length"] as Long))
        val result = fs?.open()
        // No file system for the range and a failed open both end in the error dialog, with worker
        // left null and index unchanged.
        if (fs == null || result?.status != BravaLorStatus.SUCCESS) {
            viewModel.progressDialog.dismiss()
            return Utils.showDialog(text(R.string.error),
                text(R.string.can_not_open_partition) + "\n" + (result?.message ?: ""), text(R.string.ok))
        }
        // Worker and index are set before the path reset, so the listing sees the new partition.
        viewModel.worker = fs
        viewModel.index = position
        ResetToRootPath(this)()
        reloadFiles()
    }

    /** A folder is browsed into; a file is copied out and offered to other apps. */
    suspend fun onFileClick(file: FsFile) {
        // A folder only publishes its path, and the path observer queues the listing.
        if (file.isDir) {
            viewModel.adapter?.path?.value = file.path
            return
        }
        viewModel.selectedFile = file
        startViewerLoading(this)
        try {
            // The dialog is on screen before the copy reports progress into it.
            manager?.let { viewModel.progressDialog.awaitShown(it, null) }
            withContext(Dispatchers.IO) { copyOutAndOpen(File(MyApplication.getApplication().cacheDir, "open"), file, this@FsViewerFragment, viewModel.progressListener) }
        } catch (e: Exception) {
            Utils.showDialog(text(R.string.error), text(R.string.can_not_open_file) + "\n" + e.message, text(R.string.ok))
        } finally {
            viewModel.progressDialog.dismiss()
            endViewerLoading(this)
        }
    }

    /** Copies [files] into [folder] ([ExportFilesCoroutine]), showing the progress in [progressListener]. */
    suspend fun exportFiles(context: Context, files: Set<UsbFile>, folder: DocumentFile, progressListener: ProgressListener) {
        try {
            withContext(Dispatchers.IO) {
                // The casts need the listener to be a Fragment and the context an Application.
                ExportFilesCoroutine(progressListener as Fragment, files, this@FsViewerFragment, folder, mutableSetOf(), context as Application).run()
            }
        } finally {
            // Runs even when the export throws, so the dialog closes and loading ends.
            viewModel.progressDialog.dismiss()
            endViewerLoading(this)
        }
    }

    /** The file menu, with the items the viewer handles. */
    private fun showMenu(anchor: View) {
        // No menu opens without a mounted partition or while the screen is busy.
        if (viewModel.worker == null || viewModel.index < 0 || viewModel.loadingState.value == true) return
        val popup = PopupMenu(anchor.context, anchor)
        popup.inflate(R.menu.file_menu_items)
        for (id in listOf(R.id.menuItem_change_path, R.id.menuItem_create_dir, R.id.menuItem_delete, R.id.menuItem_rename)) {
            popup.menu.findItem(id).isVisible = false
        }
        popup.setOnMenuItemClickListener { item -> onMenuItem(item.itemId); true }
        popup.show()
    }

    private fun onMenuItem(id: Int) {
        val adapter = viewModel.adapter ?: return
        val fs = viewModel.worker ?: return
        when (id) {
            R.id.menuItem_select_all -> viewLifecycleOwner.lifecycleScope.launch {
                // Toggles: when every item is already selected the tap clears the selection,
                // otherwise it selects all, and the whole range is redrawn afterwards.
                if (adapter.selectionMode && adapter.selectedItems.size == adapter.itemCount) deselectAll() else selectAll()
                adapter.notifyItemRangeChanged(0, adapter.itemCount)
            }
            R.id.menuItem_export_file -> viewLifecycleOwner.lifecycleScope.launch {
                // Nothing is exported when nothing is selected.
                val selected = adapter.getSelectedFiles().ifEmpty { return@launch }
                // A folder goes with everything under it.
                val files = linkedSetOf<UsbFile>()
                for (file in selected) {
                    files.add(file)
                    if (file.isDir) fs.listDir(file.path, files)
                }
                // Marks an export request as pending, and onExportFolderPicked exports only while
                // this is set.
                viewModel.progressLiveData.value = true
                Utils.requestDocuments("rw") { onExportFolderPicked(it, files) }
            }
            R.id.menuItem_import_file -> Utils.requestItems("r") { result ->
                val picked = result.data ?: return@requestItems
                // Only the picked item's uri is used after this, for its name and for staging.
                withContext(Dispatchers.IO) { picked.close() }
                // Falls back to "file" when the provider gives no name.
                val name = DocumentFile.fromSingleUri(MyApplication.getApplication(), picked.uri)?.name ?: "file"
                queue?.submit {
                    importInto(fs, R.string.import_file, name, { ImportCancelDialogSuspend(it) }, { copyUriFileToFile(MyApplication.getApplication(), picked.uri, it, null) }) { path, importing ->
                        LaunchImportJob(this@FsViewerFragment, fs, path, importing)()
                    }
                }
            }
            R.id.menuItem_import_directory -> Utils.requestDocuments("r") { result ->
                val folder = result.data ?: return@requestDocuments
                queue?.submit {
                    // Filled in by the staging step and read by the launch, which importInto runs
                    // after it.
                    var totalSize = 0L
                    importInto(fs, R.string.import_directory, folder.name ?: "folder", { ImportTreeCancelDialogSuspend(it) }, { totalSize = stageTree(folder, it) }) { path, importing ->
                        importTreeLaunch(totalSize, path, importing, this@FsViewerFragment, fs)
                    }
                }
            }
        }
    }

    /** The picked image goes away: its file system closes and the screen resets (onDeviceChanged). */
    private fun dropDevice() {
        // There is nothing to drop without an image.
        val old = viewModel.infoLiveData.value ?: return
        // Clearing the value makes the observer queue onDeviceChanged with null.
        viewModel.infoLiveData.value = null
        // The close is queued behind that change.
        queue?.submit { old.close() }
    }

    /**
     * The folder picked for a new image: the file [name] of [size] bytes is made there, given a
     * partition table and formatted as [type] with [volumeLabel] (the name when none), then opened.
     */
    fun onImageFolderPicked(name: String, size: Ref.LongRef, type: BravaLor.FileSystemType, volumeLabel: String?): suspend (ConversionResult<DocumentFile>) -> Unit = { result ->
        val folder = result.data
        if (result.status != BravaLorStatus.SUCCESS || folder == null) onFolderPickFailed(result) else {
            // The current image is released before the new one is made.
            dropDevice()
            // The size ref is read only when the queued step runs, and a null label takes the file
            // name.
            queue?.submit { createImage(folder, name, size.element, type, volumeLabel ?: name) }
        }
    }

    private suspend fun createImage(folder: DocumentFile, name: String, size: Long, type: BravaLor.FileSystemType, label: String) {
        startViewerLoading(this)
        val progress = viewModel.progressDialog
        // device is the opened image on success, and any failure returns from createImage after
        // showing a dialog.
        val device = try {
            progress.update(text(R.string.creating_raw_image), name, null, null, null, null, null, true, null)
            manager?.let { progress.awaitShown(it, null) }
            withContext(Dispatchers.IO) {
                // A null from createFile becomes an IOException, which the outer catch shows.
                val file = folder.createFile("application/octet-stream", name) ?: throw IOException(text(R.string.can_not_create_file))
                val device = UriBlockDevice(MyApplication.getApplication(), file.uri, "rw")
                try {
                    // Writing one byte at offset size-1 makes the file size bytes long; for
                    // example, size 1048576 writes at 1048575.
                    if (device.write(size - 1, ByteArray(1), 0, 1) != 1) throw IOException(text(R.string.can_not_create_file))
                    formatFileDevice(Ref.ObjectRef<BlockDevice?>().apply { element = device }, type, false, label)
                    device
                } catch (e: Exception) {
                    // A device that fails here is closed before the error moves on, since nothing
                    // else holds it yet.
                    device.close()
                    throw e
                }
            }
        } catch (e: Exception) {
            // Returning from the catch still runs finally, so the dialog closes and loading ends.
            return Utils.showDialog(text(R.string.error), e.message ?: text(R.string.unknown_error), text(R.string.ok))
        } finally {
            progress.dismiss()
            endViewerLoading(this)
        }
        // Runs after finally, so the loading flag is already off when the image is published.
        val writer = BlockDeviceWriter(device)
        startWriting(writer)
        publishDevice(writer)
        // Mounting the first partition is queued, so it runs after the steps already waiting.
        queue?.submit { mount(0) }
    }
}
