/*
 * Re-registers the state observer on the current device's state, removing an equal wrapper first;
 * null without a device.
 */
package com.torbera.commons

suspend fun initObservers(): Unit? {
    USB.currentDevice().get()?.state()?.removeObserver(ObserverWrapper(USB.stateObserver()))
    return USB.currentDevice().get()?.state()?.observeForever(ObserverWrapper(USB.stateObserver()))
}
