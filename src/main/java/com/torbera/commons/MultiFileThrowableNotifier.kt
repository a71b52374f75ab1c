/*
 * Sends a FAILED ConversionResult to Utils.itemsCallback when one is set; the message is the
 * throwable's own text, falling back to "An error occurred" if that is null.
 */
package com.torbera.commons

import bravalor.ConversionResult
import bravalor.BravaLor

/**
 * Notifies picker callback with a failure result.
 * 使用失敗結果通知選擇回調。
 */
internal class MultiFileThrowableNotifier(private val throwable: Throwable) {

    suspend fun deliver() {
        Utils.itemsCallback?.invoke(
            ConversionResult(
                status = BravaLor.Status.FAILED,
                message = throwable.message ?: "An error occurred"
            )
        )
    }
}
