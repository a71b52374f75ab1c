/*
 * Accepts one client on the command listener and then one on the hardware listener, in that order.
 * Any failure becomes ResourceException, and the two client descriptors are returned.
 */
package com.torbera.filesystems.fs.ntfs

import app.resources.ResourceException

internal fun Ntfs.acceptConnections(
    cmdServerFD: Int,
    hwServerFD: Int
): Pair<Int, Int> {
    val cmdClientFD = try {
        acceptConnection(cmdServerFD)
    } catch (t: Throwable) {
        throw ResourceException(null)
    }
    val hwClientFD = try {
        acceptConnection(hwServerFD)
    } catch (t: Throwable) {
        throw ResourceException(null)
    }
    return Pair(cmdClientFD, hwClientFD)
}
