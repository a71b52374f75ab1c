/*
 * Reports a FAILED result to Utils.itemsCallback, if one is set, using the throwable's message, or
 * "An error occurred" when that message is null.
 */
package com.torbera.commons

import bravalor.ConversionResult
import bravalor.BravaLor

/**
 * Notifies picker callback with an error result.
 * 使用錯誤結果通知選擇回調。
 */
internal class MultiFileErrorMessageNotifier(private val throwable: Throwable) {

    suspend fun deliver() {
        Utils.itemsCallback?.invoke(
            ConversionResult(
                status = BravaLor.Status.FAILED,
                message = throwable.message ?: "An error occurred"
            )
        )
    }
}
