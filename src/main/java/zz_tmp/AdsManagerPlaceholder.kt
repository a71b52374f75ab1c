package com.torbera.commons

// Placeholder so MyApplication compiles until AdsManager.kt joins the build: delete this file
// (and the zz_tmp folder) when AdsManager.kt's <exclude> line is removed.
object AdsManager {
    fun trimMemory() {}
    fun restoreAfterTrim() {}
}
