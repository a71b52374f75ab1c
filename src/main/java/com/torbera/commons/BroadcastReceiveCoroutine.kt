package com.torbera.commons

suspend fun onBroadcastReceive() {
    // Same action as onBroadcastReceiveLater: only refreshes the device list.
    USB.refreshDevices()
}
