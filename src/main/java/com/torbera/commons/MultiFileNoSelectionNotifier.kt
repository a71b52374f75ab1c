package com.torbera.commons

import bravalor.ConversionResult
import bravalor.BravaLor

/**
 * Notifies picker callback when no files are selected.
 * 使用無選擇結果通知選擇回調。
 */
internal class MultiFileNoSelectionNotifier {

    suspend fun deliver() {
        // Same FAILED status as other errors; only the message tells this case apart.
        Utils.itemsCallback?.invoke(
            ConversionResult(
                status = BravaLor.Status.FAILED,
                message = "No files selected"
            )
        )
    }
}
