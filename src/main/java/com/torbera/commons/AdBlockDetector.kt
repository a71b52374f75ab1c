/*
 * Probes a set of advertising hosts in a background loop and shows or closes a non-cancelable
 * warning dialog based on the result. startAdblockerListener launches the loop on the IO scope.
 * Each round calls isAdBlockerActive, which probes each host through isDomainBlocked, then stores
 * the outcome in adBlockerDetected. The loop then switches to the main thread to show or dismiss
 * the dialog. The loop and the dialog's dismiss listener share the dialog reference, and only
 * probes of the first listed host write checkEnabled.
 */
package com.torbera.commons

import android.app.AlertDialog
import android.view.WindowManager
import com.appodeal.ads.Appodeal
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.math.roundToInt
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl

object AdBlockDetector {
    /**
     * Set by the first call to startAdblockerListener, so later calls return without launching a
     * second loop.
     */
    var listenerStarted = false
    /**
     * The SupervisorJob keeps a failed child coroutine from cancelling the scope and any other
     * work launched in it.
     */
    val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    var adBlockerDetected: Boolean = false
        private set

    /**
     * Suppression (CoinsManager.isSuppressed) hides a detection without clearing the stored flag.
     */
    val isBlockingDetected: Boolean get() = adBlockerDetected && !CoinsManager.isSuppressed()

    /**
     * Written only in isDomainBlocked, and only for the first host: true when that host looks
     * blocked, false when it connects or the probe is inconclusive.
     */
    var checkEnabled = true
        private set
    /**
     * This is a getter, so the system property and the Appodeal endpoint are read again on every
     * access; the first entry is the host that isDomainBlocked treats as primary.
     */
    private val blockedDomains get() = probeHostsSetting() ?: listOf(
        Appodeal.getEndpoint().toHttpUrl().host,
        "googleads.g.doubleclick.net",
        "pagead2.googlesyndication.com",
        "admob.com",
        "appodeal.com"
    )

    /**
     * The hosts to probe, when the system property adblock.probe.hosts names them (comma-separated),
     * so runs and tests point the probe at this machine.
     */
    private fun probeHostsSetting(): List<String>? =
        System.getProperty("adblock.probe.hosts")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
            ?.takeIf { it.isNotEmpty() }

    /**
     * Check if an AdBlocker is detected.
     *
     * @return
     *  - true: more than half of the advertising domains are unreachable.
     *  - false: If checks were disabled via [CoinsManager.isCheckDisabled]
     *           If [Connectivity.isInternetAvailable] reports no connection.
     *           If the main activity is not in the foreground.
     *           Otherwise, if enough advertising domains are reachable.
     */
    private suspend fun isAdBlockerActive(): Boolean {
        if (CoinsManager.isCheckDisabled()) return false
        if (!Connectivity.isInternetAvailable()) return false

        var unreachableCount = 0
        for (domain in blockedDomains) {
            // The scan ends early and reports no blocking if the app leaves the foreground partway
            // through.
            if (!MyMainActivity.isInForeground()) return false
            if (isDomainBlocked(domain)) unreachableCount++
        }
        // Integer division sets the majority: with five hosts, 5 / 2 = 2, so at least three must
        // be unreachable.
        return unreachableCount > blockedDomains.size / 2
    }
    @Volatile
    private var dialog: AlertDialog? = null
    val hasDialog get() = dialog != null
    /**
     * The reference is cleared even when the dialog was not showing; false is returned only if
     * dismissing throws.
     */
    suspend fun closeAdBlockDialog(): Boolean = withContext(Dispatchers.Main) {
        return@withContext try {
            dialog?.takeIf { it.isShowing }?.dismiss()
            dialog = null
            true
        } catch (e: Exception) {
            false
        }
    }

    suspend fun isDomainBlocked(domain: String): Boolean {
        return withContext(Dispatchers.IO) {
            // The first entry is read from a fresh evaluation of blockedDomains.
            val isPrimaryDomain = domain.equals(blockedDomains.first(), ignoreCase = true)
            try {
                val inetAddresses =
                    try {
                        InetAddress.getAllByName(domain)
                    } catch (e: UnknownHostException) {
                        // A name that cannot be resolved counts as blocked.
                        if (isPrimaryDomain) checkEnabled = true
                        return@withContext true
                    }

                // Check for loopback addresses (127.x.x.x or localhost)
                for (address in inetAddresses) {
                    // An answer pointing at this device or at the wildcard address counts as
                    // blocked.
                    if (address.isLoopbackAddress || address.isAnyLocalAddress) {
                        if (isPrimaryDomain) checkEnabled = true
                        return@withContext true
                    }
                }

                // Check port 443/80
                val ports = listOf(443, 80)
                var timedOut = false
                var otherError = false
                // Only the first resolved address is tried, on 443 and then 80, with a
                // three-second timeout each; a refused connection moves on to the next port.
                for (port in ports) {
                    try {
                        val socket = Socket()
                        socket.connect(InetSocketAddress(inetAddresses[0], port), 3000)
                        socket.close()
                        if (isPrimaryDomain) checkEnabled = false
                        return@withContext false
                    } catch (e: ConnectException) {
                    } catch (e: SocketTimeoutException) {
                        // a timeout is not counted as blocking
                        timedOut = true
                    } catch (e: Exception) {
                        // Any other failure stops trying the remaining ports.
                        otherError = true
                        break
                    }
                }
                // Example: 443 times out and 80 refuses, so timedOut is true and the host counts
                // as reachable.
                if (otherError || timedOut) {
                    if (isPrimaryDomain) checkEnabled = false
                    return@withContext false
                }
                // every port refused the connection
                if (isPrimaryDomain) checkEnabled = true
                return@withContext true
            } catch (e: Throwable) {
                if (isPrimaryDomain) checkEnabled = false
                return@withContext false
            }
        }
    }

    suspend fun showAdBlockDialog(): Boolean = withContext(Dispatchers.Main) {
        return@withContext try {
            val activity = MyMainActivity.currentActivity() ?: return@withContext false
            if (activity.isFinishing || activity.isDestroyed) return@withContext false
            // No second dialog is built; the result reports whether one already exists.
            if (!MyMainActivity.isInForeground() || dialog != null) {
                return@withContext dialog != null
            }
            val msg = Utils.getStringResource(R.string.dialog_adblocker_message)
            dialog = AlertDialog.Builder(
                activity, R.style.MyDialogTheme
            ).setTitle(Utils.getStringResource(R.string.warning)).setMessage(msg).setCancelable(false)
                .setOnDismissListener {
                    // Clearing the reference here lets a later detection show the dialog again.
                    dialog = null
                }.show()

            val screenWidth = activity.resources.displayMetrics.widthPixels
            // For example, a 1080-pixel-wide screen gives a 972-pixel dialog.
            val dialogWidth = (screenWidth * 0.90f).roundToInt() // 90% of the screen width
            dialog?.window?.setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT)
            return@withContext true
        } catch (e: Exception) {
            return@withContext false
        }
    }

    fun startAdblockerListener() {
        if (listenerStarted) {
            return
        }
        listenerStarted = true
        scope.launch {
            // wait until the main activity is in the foreground
            while (true) {
                if (!isActive) return@launch
                if (MyMainActivity.isInForeground()) break
                delay(5000.milliseconds)
            }
            while (true) {
                // Detection is also true when ads are disabled and AdsManager.isAvailable()
                // returns false; a null availability does not count.
                adBlockerDetected = isAdBlockerActive() || (!AdsManager.isEnabled() && AdsManager.isAvailable()?.not() ?: false)
                // The warning stays up while blocking is detected and goes once it ends.
                if (isBlockingDetected) showAdBlockDialog() else if (hasDialog) closeAdBlockDialog()
                // Waits at least five seconds, then keeps waiting while the app is in the
                // background, so no probes run there.
                do {
                    delay(5000.milliseconds)
                    if (!isActive) return@launch
                } while (!MyMainActivity.isInForeground())
            }
        }
    }
}
