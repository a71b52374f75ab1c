package com.torbera.commons

import bravalor.ConversionResult
import bravalor.BravaLor

/**
 * Notifies picker callback with a no-selection result while reading clip data.
 * 在讀取片段資料時使用無選擇結果通知選擇回調。
 */
internal class MultiFileEmptyClipDataNotifier {

    suspend fun deliver() {
        // Uses the same message as the no-selection case, so receivers cannot tell them apart.
        Utils.itemsCallback?.invoke(
            ConversionResult(
                status = BravaLor.Status.FAILED,
                message = "No files selected"
            )
        )
    }
}
