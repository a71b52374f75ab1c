package com.torbera.commons

/**
 * Delivers InternetPick callback.
 * 分發 InternetPick 回調。
 */
internal suspend fun deliverInternetPickResult(resultMap: Map<String, Any>) {
    // If no callback is registered, the result is silently dropped.
    Utils.mapCallback?.invoke(resultMap)
}
