/*
 * Starts an external server process with two socket paths and waits for it to connect back on
 * both. Two listening descriptors are opened first. The process is then launched, and accepting
 * runs on the IO dispatcher under a 5000 ms limit. On success the two client descriptors are
 * returned. On a timeout, a bad descriptor or an Exception, whatever was opened is closed, the
 * worker is stopped where it was started, and null is returned.
 */
package com.torbera.filesystems.fs.ntfs

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import app.resources.ResourceException
import kotlin.time.Duration.Companion.milliseconds

internal suspend fun Ntfs.attemptServiceStart(context: Context, useFileBased: Boolean, exe: String, args: IntArray): IntArray? = coroutineScope {
    val (cmdSocket, hwSocket) = createSocketPaths(context, useFileBased)
    val cmdServerFD = try {
        initServer(cmdSocket)
    } catch (_: Throwable) {
        throw ResourceException(null)
    }
    val hwServerFD = try {
        initServer(hwSocket)
    } catch (_: Throwable) {
        // The command listener is already open at this point, so it is closed before the failure
        // propagates.
        closeFd(cmdServerFD)
        throw ResourceException(null)
    }
    // A descriptor of zero or below counts as failure, and both are closed even if only one is
    // bad.
    if (cmdServerFD <= 0 || hwServerFD <= 0) {
        closeFd(cmdServerFD)
        closeFd(hwServerFD)
        return@coroutineScope null
    }
    try {
        // The argument order is exe, command path, hardware path, then each int as text; for
        // example, args [3, 7] yields exe, cmd, hw, "3", "7".
        val cmd = arrayOf(exe, cmdSocket, hwSocket, *args.map { it.toString() }.toTypedArray())
        serverProcess = ProcessBuilder(*cmd).start()
        val connection = async(Dispatchers.IO) {
            acceptConnections(cmdServerFD, hwServerFD)
        }

        // Gives up after 5000 ms or when the server dies. Either case cancels the accept, stops
        // the server and closes the listening descriptors.
        val (cmdClientFD, hwClientFD) = withTimeoutOrNull(5000.milliseconds) {
            awaitConnection(connection)
        } ?: run {
            connection.cancel()
            stopWorker()
            closeFd(cmdServerFD)
            closeFd(hwServerFD)
            return@coroutineScope null
        }
        if (cmdClientFD <= 0 || hwClientFD <= 0) {
            stopWorker()
            closeFd(cmdClientFD)
            closeFd(hwClientFD)
            closeFd(cmdServerFD)
            closeFd(hwServerFD)
            return@coroutineScope null
        }
        // Server descriptors are closed only when none of them is reused for a client
        if (cmdServerFD != cmdClientFD && cmdServerFD != hwClientFD && hwServerFD != cmdClientFD && hwServerFD != hwClientFD) {
            closeFd(cmdServerFD)
            closeFd(hwServerFD)
        }
        return@coroutineScope intArrayOf(cmdClientFD, hwClientFD)
    }
    catch (_:Exception){
        closeFd(cmdServerFD)
        closeFd(hwServerFD)
        stopWorker()
        return@coroutineScope null
    }
    catch (t: Throwable) {
        throw ResourceException(null)
    }
}

internal class AttemptServiceStart(
    private val context: Context, private val useFileBased: Boolean, private val exe: String, private val args: IntArray,
) : suspend (CoroutineScope) -> IntArray? {
    override suspend fun invoke(scope: CoroutineScope): IntArray? = Ntfs.attemptServiceStart(context, useFileBased, exe, args)
}
