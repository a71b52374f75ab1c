package com.torbera.commons

import bravalor.ConversionResult
import bravalor.BravaLor

/**
 * Notifies picker callback with cancel result.
 * 使用取消結果通知選擇回調。
 */
internal class MultiFileCancelNotifier {

    suspend fun deliver() {
        // Cancellation carries no message or items, only the CANCELED status.
        Utils.itemsCallback?.invoke(
            ConversionResult(
                status = BravaLor.Status.CANCELED
            )
        )
    }
}
