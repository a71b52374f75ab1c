/*
 * Reports success to Utils.itemsCallback, if one is set, handing the caller's list straight to
 * ConversionResult; nothing happens when no callback is registered.
 */
package com.torbera.commons

import bravalor.ConversionResult
import bravalor.BravaLor
import storage.UriBlockDevice

/**
 * Notifies picker callback with successful result.
 * 使用成功結果通知選擇回調。
 */
internal class MultiFileSuccessNotifier(private val items: ArrayList<UriBlockDevice>) {

    suspend fun deliver() {
        Utils.itemsCallback?.invoke(
            ConversionResult(
                status = BravaLor.Status.SUCCESS,
                items = items
            )
        )
    }
}
