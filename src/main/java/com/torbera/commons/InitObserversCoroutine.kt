package com.torbera.commons

suspend fun initObservers(): Unit? {
    // Removed first so repeated calls leave a single registration of the observer.
    USB.currentDisk().get()?.blockDevice()?.state()?.removeObserver(ObserverWrapper(USB.stateObserver()))
    return USB.currentDisk().get()?.blockDevice()?.state()?.observeForever(ObserverWrapper(USB.stateObserver()))
}
