/*
 * Empty function with no parameters or result; calling it has no effect.
 */
package com.torbera.usbfilemanager

fun doNothing(){
    }
