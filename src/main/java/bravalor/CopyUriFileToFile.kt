/*
 * Streams a content URI into a local file in 1 MiB chunks on the IO dispatcher, reporting the
 * running byte count and percent after each chunk and a done report at the end.
 */
package bravalor

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import app.filesystem.utils.MIB
import app.filesystem.utils.ProgressCallback
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Copies a picked file ([uri]) into the local [file], the step before [BravaLor.importPath];
 * reports the bytes copied, the percentage and the end to [callback].
 */
suspend fun copyUriFileToFile(context: Context, uri: Uri, file: File, callback: ProgressCallback?) = withContext(Dispatchers.IO) {
    // 0 when the length is unknown, which turns off percent reports.
    val total = DocumentFile.fromSingleUri(context, uri)?.length() ?: 0L
    var done = 0L
    try {
        (context.contentResolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())).use { input ->
            file.outputStream().use { output ->
                val buffer = ByteArray(MIB)
                while (true) {
                    // Cancellation throws here; the streams close and the done report still runs.
                    currentCoroutineContext().ensureActive()
                    val n = input.read(buffer)
                    if (n < 0) break
                    output.write(buffer, 0, n)
                    done += n
                    copyUriFileToFileBytes(callback, done)
                    // Example: 3 MiB done of a 12 MiB total reports 25.
                    if (total > 0) copyUriFileToFilePercent(callback, (done * 100 / total).toInt())
                }
            }
        }
    } finally {
        // Runs on success, failure and cancellation alike.
        copyUriFileToFileDone(callback)
    }
}
