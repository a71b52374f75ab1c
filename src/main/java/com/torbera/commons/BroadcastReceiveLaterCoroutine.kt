package com.torbera.commons

suspend fun onBroadcastReceiveLater() {
    // Same action as onBroadcastReceive: only refreshes the device list.
    USB.refreshDevices()
}
