package com.torbera.commons

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.os.Build
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The USB side of the app: the attached mass-storage devices and the current one. */
object USB {
    @Volatile private var application: Application? = null
    @Volatile private var receiversRegistered = false

    fun isInitialized(): Boolean = application != null

    fun initialize(application: Application) {
        this.application = application
    }

    /** Listens for sticks being attached and detached. */
    fun registerReceivers(application: Application) {
        if (receiversRegistered) return
        receiversRegistered = true
        val filter = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                CoroutineScope(Dispatchers.Main).launch {
                    when (intent.action) {
                        UsbManager.ACTION_USB_DEVICE_ATTACHED -> onBroadcastReceive()
                        UsbManager.ACTION_USB_DEVICE_DETACHED -> onBroadcastReceiveLater()
                    }
                }
            }
        }
        if (Build.VERSION.SDK_INT >= 33) {
            application.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            application.registerReceiver(receiver, filter)
        }
    }

    /** Lists the attached devices again. */
    suspend fun refreshDevices() {
    }
}
