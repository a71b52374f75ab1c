/*
 * Reloads the current device's partition table, or returns null without one.
 */
package com.torbera.commons

suspend fun reloadPartitionTable(): Unit? {
    val disk = USB.currentDevice().get() ?: return null
    disk.reloadPartitionTable()
    return Unit
}
