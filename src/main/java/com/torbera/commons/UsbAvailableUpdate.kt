/*
 * Publishes USB availability through USB.usbAvailableState.
 */
package com.torbera.commons

fun updateUsbAvailableStatus(status: Boolean){
    
    USB.usbAvailableState().value=status

}
