/*
 * Builds the create-image dialog and reports its outcome to an ActivityResult callback exactly
 * once, whichever comes first: OK, cancel or dismissal.
 */
package com.torbera.usbfilemanager

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import app.filesystem.utils.MIB
import bravalor.BravaLor

/**
 * The create-image form (the map that checkSpaceForImage reads): the file name, the size (entered in
 * MiB, handed on in bytes), the volume label and the file system, one of BravaLor.FileSystemType.
 * OK answers [callback] with them as extras, as a picker answers; cancel answers RESULT_CANCELED.
 */
fun MainActivity.showCreateImageForm(callback: ActivityResultCallback<ActivityResult>) {
    val form = layoutInflater.inflate(R.layout.dialog_create_image, null)
    // Reads an EditText by id, with surrounding whitespace trimmed.
    val text = { id: Int -> form.findViewById<EditText>(id).text.toString().trim() }
    val types = form.findViewById<Spinner>(R.id.sp_file_system)
    // The spinner lists every enum name in declaration order, so the chosen string matches a
    // FileSystemType name exactly.
    types.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, BravaLor.FileSystemType.values().map { it.name })
    var answered = false
    // The answered flag makes the callback fire only once. OK answers first; the dialog then
    // closes, and the dismiss listener's CANCELED answer is dropped.
    val answer = { result: ActivityResult -> if (!answered) { answered = true; callback.onActivityResult(result) } }
    // Example: typing 64 in the size field sends 64 * MIB bytes. Blank or non-numeric text sends
    // 0, which checkSpaceForImage raises to 40 MiB.
    AlertDialog.Builder(this, R.style.MyDialogTheme)
        .setTitle(R.string.create_image)
        .setView(form)
        .setPositiveButton(R.string.ok) { _, _ ->
            answer(ActivityResult(Activity.RESULT_OK, Intent()
                .putExtra("name", text(R.id.et_image_name))
                .putExtra("size", (text(R.id.et_image_size).toLongOrNull() ?: 0L) * MIB)
                .putExtra("volumeLabel", text(R.id.et_volume_label))
                .putExtra("fileSystem", types.selectedItem as String)))
        }
        .setNegativeButton(R.string.cancel, null)
        .setOnDismissListener { answer(ActivityResult(Activity.RESULT_CANCELED, null)) }
        .show()
}
