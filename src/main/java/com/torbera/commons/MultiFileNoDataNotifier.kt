package com.torbera.commons

import bravalor.ConversionResult
import bravalor.BravaLor

/**
 * Notifies picker callback when selection has no data.
 * 使用無資料結果通知選擇回調。
 */
internal class MultiFileNoDataNotifier {

    suspend fun deliver() {
        // Reports FAILED, with a message covering both an empty selection and null data.
        Utils.itemsCallback?.invoke(
            ConversionResult(
                status = BravaLor.Status.FAILED,
                message = "No files selected or data is null"
            )
        )
    }
}
