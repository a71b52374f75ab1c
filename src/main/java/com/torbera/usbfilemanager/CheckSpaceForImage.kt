/*
 * Checks the create-image form's answers and makes sure app storage can hold the temporary medium
 * before asking for a destination folder. The map is read by key and type, the size is raised to a
 * floor, and the file system name is matched to a BravaLor type. Then either the folder picker
 * opens with onImageFolderPicked as its callback, or an out-of-space error is shown.
 */
package com.torbera.usbfilemanager

import app.filesystem.utils.MIB
import com.torbera.commons.MyApplication
import com.torbera.commons.R
import com.torbera.commons.Utils
import bravalor.BravaLor
import kotlin.jvm.internal.Ref

/**
 * A null or empty map (the form was cancelled) returns without prompting or showing an error, and
 * so does a "name" or "size" that is missing or has another type.
 */
internal suspend fun FsViewerFragment.checkSpaceForImage(map: Map<String, Any?>?) {
    if (map.isNullOrEmpty()) return
    val imageName: String = map["name"] as? String ?: return
    val imageSize: Long = map["size"] as? Long ?: return
    // The label is optional; a missing or non-string value is passed on as null.
    val volumeLabel: String? = map["volumeLabel"] as? String
    // Held in a LongRef so onImageFolderPicked gets the same holder as the size computed here.
    val requiredSpaceForTempMedium = Ref.LongRef()
    requiredSpaceForTempMedium.element = imageSize
    // The temporary medium is never smaller than 40 MiB
    if (requiredSpaceForTempMedium.element <= 40 * MIB) {
        // Example: a 10 MiB image needs 40 MiB, while a 100 MiB image keeps its 100 MiB.
        requiredSpaceForTempMedium.element = 40L * MIB
    }
    // An unrecognised "fileSystem" name ends the check silently.
    val bravaLorTypeToFormat =
        BravaLor.FileSystemType.values().firstOrNull { type -> type.name == map["fileSystem"] }
            ?: return
    // Free bytes of the storage that holds the app's files directory, compared with the byte count
    // above.
    val freeSpaceAvailable = MyApplication.getApplication().filesDir.freeSpace
    // Strictly greater, so free space equal to the required size counts as too little.
    if (freeSpaceAvailable > requiredSpaceForTempMedium.element) {
        Utils.requestDocuments(
            "rw",
            onImageFolderPicked(
                imageName,
                requiredSpaceForTempMedium,
                bravaLorTypeToFormat,
                volumeLabel
            )
        )
    } else {
        // Waits for the progress dialog to go before the error dialog is shown.
        viewModel.progressDialog.awaitDismiss()
        Utils.showDialog(
            Utils.getStringResource(R.string.error),
            Utils.getStringResource(R.string.no_enough_space),
            Utils.getStringResource(R.string.ok)
        )
    }
}
