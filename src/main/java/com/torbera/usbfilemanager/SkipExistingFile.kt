/*
 * Records a Skip answer in two shared refs: waiting is cleared and skip is set.
 */
package com.torbera.usbfilemanager

import kotlin.jvm.internal.Ref

/**
 * The Skip answer to the replace dialog: ends the wait for the answer and marks the file skipped.
 */
fun skipExistingFile(waiting: Ref.BooleanRef, skip: Ref.BooleanRef) {
    waiting.element=false
    skip.element=true
}
