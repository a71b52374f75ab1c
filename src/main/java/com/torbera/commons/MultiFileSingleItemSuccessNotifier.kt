/*
 * Reports success to Utils.itemsCallback, if one is set, by wrapping the single UriBlockDevice in
 * a new one-element ArrayList as the result's items.
 */
package com.torbera.commons

import bravalor.ConversionResult
import bravalor.BravaLor
import storage.UriBlockDevice

/**
 * Notifies picker callback with single-item success.
 * 使用單一項目成功結果通知選擇回調。
 */
internal class MultiFileSingleItemSuccessNotifier(private val item: UriBlockDevice) {

    suspend fun deliver() {
        Utils.itemsCallback?.invoke(
            ConversionResult(
                status = BravaLor.Status.SUCCESS,
                items = arrayListOf(item)
            )
        )
    }
}
