/*
 * Fills the caller's refs with this process's name and id.
 */
package com.torbera.usbfilemanager

import android.app.Application
import android.os.Process
import kotlin.jvm.internal.Ref

fun readProcessInfo(processName: Ref.ObjectRef<String>, pid: Ref.IntRef) {
    // Results go out through the refs so a later step can build the WebView suffix.
    processName.element = Application.getProcessName()
    pid.element = Process.myPid()
}
