package com.torbera.usbfilemanager

import android.webkit.WebView
import kotlin.jvm.internal.Ref

/**
 * Must run before any WebView is created in this process, or it throws.
 */
fun setWebViewSuffix(processName: Ref.ObjectRef<String>, pid: Ref.IntRef) {
    // Set unique WebView data directory suffix per process
    WebView.setDataDirectorySuffix("process_${processName.element}_${pid.element}")
}
