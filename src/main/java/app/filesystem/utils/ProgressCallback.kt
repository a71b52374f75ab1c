/*
 * BravaLor.importFiles calls onBytes and onPercent after each written chunk and onDone once at the
 * end, even on failure.
 */
package app.filesystem.utils

/**
 * Progress of a copy into or out of a file system (BravaLor.copyFile / importFiles and the copy
 * notifiers of `bravalor`). Every step is optional; throwing CancellationException cancels the copy.
 */
interface ProgressCallback {
    suspend fun onProgress(bytes: Long) {}
    suspend fun onBytes(bytes: Long) {}
    suspend fun onPercent(percent: Int) {}
    suspend fun onSuccess(result: Any?) {}
    suspend fun onComplete() {}
    suspend fun onDone() {}
}
