/*
 * Holds the app-wide state and process setup for this app. The application registers itself in an
 * atomic holder so other code can reach it, and it swaps in a base context whose font scale and
 * density are pulled toward 1.0 and the stable device density. It pauses and resumes every
 * BravaLor instance and mirrors that in the shared paused flag. It deletes WebView directories on
 * request, and it keeps a lazily created FragmentState singleton that holds screen state, progress
 * UI and LiveData for the file list.
 */
package com.torbera.commons

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.util.DisplayMetrics
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.MutableLiveData
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import bravalor.BravaLor
import bravalor.UsbFile
import com.torbera.usbfilemanager.FileListAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import storage.BlockDeviceWriter
import storage.UriBlockDevice
import java.util.concurrent.atomic.AtomicReference
import kotlin.system.exitProcess
import kotlin.jvm.internal.Ref
import com.torbera.usbfilemanager.readProcessInfo
import com.torbera.usbfilemanager.setWebViewSuffix
import kotlin.time.Duration.Companion.seconds

class MyApplication : MultiDexApplication(){
    private val lifecycleCallbacks = MyLifecycleCallbacks()
    /**
     * Nullable callbacks taking an Int and an Intent; this class stores them but never invokes
     * them.
     */
    var resultHandlerOne: ((Int,Intent)->Unit)? = null
    var resultHandlerTwo: ((Int,Intent)->Unit)? = null
    var resultHandlerThree: ((Int,Intent)->Unit)? = null
    var resultHandlerFour: ((Int,Intent)->Unit)? = null
    /** Set while the app is paused: the copy loops wait while it is set. */
    var paused: Boolean = false
    /**
     * Registering at construction lets getApplication succeed before attachBaseContext or onCreate
     * run.
     */
    init {
        instance.set(this)
    }
    companion object {
        private val instance: AtomicReference<MyApplication?> = AtomicReference(null)

        /**
         * Falls back to the current activity's application when nothing is registered; if that is
         * also null the !! throws, and a non-MyApplication application fails the cast.
         */
        fun getApplication(): MyApplication {
            if (instance.get() == null) {
                val activity = MyMainActivity.currentActivity()
                instance.set(activity?.application as MyApplication?)
            }
            return instance.get()!!
        }
    }

    /**
     * Compresses the distance of [rawFontScale] from 1.0 to 15% and clamps the
     * result to [minScale]..[maxScale].
     */
    fun scaleFontFactor(
        rawFontScale: Float,
        minScale: Float = 0.90f,
        maxScale: Float = 1.15f
    ): Float {
        // Worked values: 1.3 gives 1 + 0.3 × 0.15 = 1.045, 0.85 gives 0.9775, and 0.0 gives 0.85,
        // which the default clamp raises to 0.90.
        val weighted = when {
            rawFontScale > 1.0f -> 1.0f + ((rawFontScale - 1.0f) * 0.15f)
            rawFontScale < 1.0f -> 1.0f - ((1.0f - rawFontScale) * 0.15f)
            else -> 1.0f
        }
        return weighted.coerceIn(minScale, maxScale)
    }

    override fun attachBaseContext(base: Context) {
        // The scaled context must be handed to super before anything reads resources, so every
        // later resource lookup uses the adjusted configuration.
        super.attachBaseContext(scaleBaseContext(base))
        instance.set(this@MyApplication)
        MultiDex.install(this)
    }

    // Returns a context whose font scale and density are pulled toward the defaults.
    fun scaleBaseContext(base: Context): Context {
        // Any failure while reading or building the configuration returns the untouched base
        // context.
        return try {
            val resources = base.resources
            val configuration = resources.configuration
            val targetConfiguration = Configuration(configuration)

            val targetFontScale = scaleFontFactor(configuration.fontScale)
            val stableDeviceDensity = DisplayMetrics.DENSITY_DEVICE_STABLE
            val currentDensityDpi = configuration.densityDpi
            // Density goes through scaleDensityDpi, so it can move at most 5% from the stable
            // device density.
            val targetDensityDpi = scaleDensityDpi(currentDensityDpi, stableDeviceDensity)
            val hasFontScaleChange = configuration.fontScale != targetFontScale
            val hasDensityChange = currentDensityDpi != targetDensityDpi
            // fontWeightAdjustment exists only from Android S, so older versions never count it as
            // a change.
            val hasNonZeroFontWeightAdjustment =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    configuration.fontWeightAdjustment != 0
            // Returning base when nothing differs avoids creating a new configuration context.
            if (!hasFontScaleChange && !hasDensityChange && !hasNonZeroFontWeightAdjustment) {
                return base
            }

            targetConfiguration.fontScale = targetFontScale
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                targetConfiguration.fontWeightAdjustment = 0
            }
            targetConfiguration.densityDpi = targetDensityDpi
            base.createConfigurationContext(targetConfiguration)
        } catch (_: Exception) {
            base
        }
    }

    /**
     * Runs on the IO dispatcher and deletes matching directories in the parent of cacheDir and in
     * cacheDir. Each scan has its own try, so a failure in one still lets the next scans run.
     */
    suspend fun cleanupAppWebView()=
        withContext(
            Dispatchers.IO
        ) {
            try {
                val cache = cacheDir.parentFile
                cache?.listFiles()?.forEach { file ->
                    if (file.isDirectory && file.name.startsWith("app_webview")) {
                        file.deleteRecursively()
                    }
                }
            } catch (_: Throwable) {
            }
            try {
                cacheDir.listFiles()?.forEach { file ->
                    if (file.isDirectory && file.name.startsWith("app_webview")) {
                        file.deleteRecursively()
                    }
                }
            } catch (_: Throwable) {
            }
            try {
                cacheDir.listFiles()?.forEach { file ->
                    if (file.isDirectory && file.name.startsWith("webview_")) {
                        file.deleteRecursively()
                    }
                }
            } catch (_: Throwable) {
            }
            try {
                cacheDir.listFiles()?.forEach { file ->
                    if (file.isDirectory && file.name.startsWith("webview_")) {
                        file.deleteRecursively()
                    }
                }
            } catch (_: Exception) {
            } catch (_: Throwable) {
            }
        }

    /**
     * Maps density through the same curve as font scale, with tighter bounds. For stable 400 and
     * current 600 the ratio is 1.5, which gives 1.075, is clamped to 1.05 and returns 420. For
     * current 200 the ratio 0.5 gives 0.925, is clamped to 0.95 and returns 380; toInt truncates.
     */
    fun scaleDensityDpi(
        currentDensityDpi: Int,
        stableDeviceDensity: Int
    ): Int {
        // A non-positive stable density would make the division meaningless, so the current
        // density is kept.
        if (stableDeviceDensity <= 0) return currentDensityDpi
        val currentScale = currentDensityDpi.toFloat() / stableDeviceDensity.toFloat()
        val gentleScale = scaleFontFactor(
            rawFontScale = currentScale,
            minScale = 0.95f,
            maxScale = 1.05f
        )
        return (stableDeviceDensity * gentleScale).toInt()
    }


    /**
     * Screen state kept outside any fragment. getFragmentState creates it on first use, and after
     * clear() the next call builds a fresh instance with default values.
     */
    class FragmentState {
        companion object {
            private var instance: FragmentState? = null

            fun getFragmentState(): FragmentState {
                if(instance == null)instance = FragmentState()
                return instance!!
            }
        }

        var extras: Map<String, Any>? = null
        var endTime: Long = 0
        var startTime: Long = 0
        var loaded: Boolean = false
        var cancelled: Boolean = false
        var ready: Boolean = false
        var dirty: Boolean = false
        var visible: Boolean = false
        var attached: Boolean = false
        var active: Boolean = false
        var selected: Boolean = false
        var title: String? = null
        private var store: ProgressDialog? = null
        val progressDialog: ProgressDialog
            get() {
                if (store == null) {
                    // The dialog is created once per FragmentState and reused until clear() drops
                    // the whole object.
                    store = ProgressDialog.newInstance()
                }
                return store!!
            }
        private var cache: ProgressListener? = null

        val progressListener: ProgressListener
            get() {
                if (cache == null) {
                    // The listener is the same progressDialog object, so progress reports reach
                    // that dialog.
                    cache = progressDialog
                }
                return cache!!
            }
        var worker: BravaLor? = null
        /** The files list of the screen (it publishes the shown folder) and the file last opened. */
        var adapter: FileListAdapter? = null
        var selectedFile: UsbFile? = null
        var source: PathSource? = null
        var changed: Boolean = false
        var timestamp: Long = 0
        var enabled: Boolean = false
        var resumed:Boolean=false
        val names: MutableList<String> = mutableListOf()
        var position: Int = -1
        var label: String = ""
        val progressLiveData: MutableLiveData<Boolean?> = MutableLiveData(null)
        /**
         * Initializers run in declaration order, so source is still null here and path always
         * starts as "/".
         */
        var path: String = source?.pathLiveData()?.value ?: "/"
        val loadingState: MutableLiveData<Boolean?> = MutableLiveData(false)
        val infoLiveData: MutableLiveData<BlockDeviceWriter?> = MutableLiveData(null)
        val resultLiveData: MutableLiveData<UriBlockDevice?> = MutableLiveData(null)
        val sizeLiveData: MutableLiveData<Long?> = MutableLiveData(0L)
        val documentLiveData: MutableLiveData<DocumentFile?> = MutableLiveData(null)
        val history: MutableList<Map<String, Any>?> = mutableListOf()
        var index: Int = -1

        /**
         * Closes the held result before releasing the worker, then discards the singleton.
         */
        fun clear(){
            // Closes the UriBlockDevice held in resultLiveData first. runBlocking then blocks the
            // caller until worker.release finishes on the IO dispatcher.
            resultLiveData.value?.close()
            runBlocking(Dispatchers.IO){
                worker?.release()
            }
            // Only the singleton reference is dropped; the LiveData values themselves are not
            // reset.
            instance = null
        }
    }
    fun resumeAll() {
        try {
            // Each instance is resumed in its own try, so one failure does not stop the rest.
            val list = BravaLor.getInstances()
            for(item in list){
                try{
                    item.resume()
                }catch(_:Throwable){}
            }
        } catch (_: Throwable) {
        }
        try {
            // paused is cleared even if listing the instances fails.
            paused = false
        } catch (_: Throwable) {
        }
    }

    fun pauseAll() {
        try {
            // Mirrors resumeAll: every instance is paused independently, and paused is then set to
            // true even if listing the instances failed.
            val list = BravaLor.getInstances()
            for(item in list){
                try{
                    item.pause()
                }catch(_:Throwable){}
            }
        } catch (_: Throwable) {
        }
        try {
            paused = true
        } catch (_: Throwable) {
        }
    }
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreate() {
        super.onCreate()
        instance.set(this)
        // The same callbacks object is unregistered in onTerminate.
        registerActivityLifecycleCallbacks(lifecycleCallbacks)
        // Each process keeps its own WebView data directory.
        val processName = Ref.ObjectRef<String>()
        val pid = Ref.IntRef()
        readProcessInfo(processName, pid)
        setWebViewSuffix(processName, pid)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        // A new scope is made on each call and nothing cancels it. It trims ad memory, collects
        // garbage, waits ten seconds, collects again and restores ads. Any Exception, including
        // cancellation, ends the sequence without restoring.
        CoroutineScope(Dispatchers.Main + SupervisorJob()).launch {
            try {
                AdsManager.trimMemory()
                System.gc()
                delay(10.seconds)
                System.gc()
                AdsManager.restoreAfterTrim()
            } catch (_: Exception) { }
        }
    }

    override fun onTerminate() {
        super.onTerminate()
        // Callbacks are removed before exitProcess(0) ends the process, which is the last step.
        unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
        exitProcess(0)
    }
}
