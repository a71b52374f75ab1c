/*
 * Provides app-wide helpers for picking files, directories and activity extras through the current
 * main activity, showing queued alert and text-input dialogs, storing purchase lists in
 * preferences, and formatting byte counts. Each request method first stores its suspend callback,
 * and for some kinds a mode string, in a volatile field, and then starts a picker; the result
 * handlers read those same fields later, so only one request of each kind can be pending and a
 * newer request replaces the older callback. The dialog classes share the dialog field, so opening
 * an alert dismisses the one shown before. The init block assigns prefs and runs on first access
 * to Utils, so the application object must already be reachable by then. The top-level
 * handlePickItemsResult checks multi-file picks against itemsMode and reports through notifier
 * objects on the main thread.
 */
package com.torbera.commons

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.text.InputType
import android.webkit.MimeTypeMap
import android.widget.EditText
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.annotation.StringRes
import androidx.core.content.edit
import androidx.documentfile.provider.DocumentFile
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.android.billingclient.api.Purchase
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import bravalor.ConversionResult
import storage.UriBlockDevice
import preferences.FallbackPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.File
import java.util.Locale
import kotlin.math.roundToInt
import bravalor.BravaLor
import kotlinx.coroutines.Dispatchers
import android.content.DialogInterface
import android.text.InputFilter
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources

/**
 * The lint suppression covers the read of Settings.Secure.ANDROID_ID in init. Because Utils is an
 * object, every field below is process-wide state that all callers share.
 */
@SuppressLint("HardwareIds")
object Utils {

    /**
     * Set by requestMap and invoked by onMapResult, which clears it afterwards. It is volatile
     * because it is written on the caller's thread and read and cleared inside an IO coroutine.
     */
    @Volatile
    private var mapCallback: (suspend (Map<String, Any?>) -> Unit)? = null

    /**
     * Set by requestItems. onItemResult invokes it once and then sets it back to null.
     */
    @Volatile
    var itemCallback: (suspend (ConversionResult<UriBlockDevice>) -> Unit)? = null

    /**
     * Set by requestItemsList. It is public because the top-level handlePickItemsResult invokes it
     * directly when a single picked URI fails its checks. onItemsResult clears it after use.
     */
    @Volatile
    var itemsCallback: (suspend (ConversionResult<ArrayList<UriBlockDevice>>) -> Unit)? = null

    /**
     * Invoked by both onDocumentResult and onPickDirActivityResult. Only onDocumentResult resets
     * it to null.
     */
    @Volatile
    private var documentCallback: (suspend (ConversionResult<DocumentFile>) -> Unit)? = null

    /**
     * Holds the alert most recently shown by AlertDialogCoroutine or AlertButtonDialogCoroutine.
     * Each run dismisses whatever is stored here before it shows a new alert.
     * InputTextDialogCoroutine never stores its dialog here.
     */
    @Volatile
    var dialog: AlertDialog? = null

    /**
     * All three dialog-showing methods submit their work to this queue, built with
     * Dispatchers.Main, instead of building views on the caller's thread.
     */
    private val actionQueue = JobQueue(true, Dispatchers.Main)

    /**
     * onItemResult compares this with Constants.ACTION_PICK: an equal value yields a readable
     * bucket, and any other value yields a writeable one.
     */
    @Volatile
    var itemMode: String = ""
    /**
     * handlePickItemsResult passes this to UriBlockDevice and uses it for checks: "rw" requires
     * both channels to be open, "r" requires only the read channel, and any other value skips both
     * checks.
     */
    @Volatile
    var itemsMode:String = ""
    /**
     * onPickDirActivityResult reads this: "rw" checks read and write access, "r" checks only read
     * access, and any other value treats both as granted.
     */
    @Volatile
    private var documentMode:String = ""

    /**
     * Declared without an initializer, so every branch of init, including the catch, has to assign
     * it.
     */
    var prefs: SharedPreferences

    private val invalidChars: CharArray = charArrayOf()

    /**
     * Gson needs a concrete array class because T is erased at runtime. The JSON is parsed into
     * Array<T> and then copied into a mutable ArrayList. Malformed JSON throws from fromJson, and
     * nothing here catches it.
     */
    private fun <T> fromJsonList(
        jsonString: String,
        arrayClass: Class<Array<T>>
    ): ArrayList<T> {
        val gson = Gson()
        val items: Array<T> = gson.fromJson(jsonString, arrayClass)
        return ArrayList(items.toList())
    }

    /**
     * Adds read and write grant flags to the caller's intent, plus the prefix flag when
     * grantPrefix is set, and then acts on the URI scheme. Content URIs are granted to every
     * package whose activity resolves the intent. File URIs are only checked, with the outcome
     * logged. Any other scheme is logged and ignored. Only content URIs reach the
     * persistable-permission step at the end, because the file and other-scheme branches return
     * first.
     */
    fun grantUriAccess(
        context: Context,
        intent: Intent,
        uri: Uri,
        grantPrefix: Boolean = false
    ) {
        try {
            // A blank URI returns before the intent is touched, so no flags are added to it.
            if (uri.toString().isBlank()) {
                return
            }

            // The prefix flag widens the grant to every URI whose path begins with this one, which
            // the directory and multi-file flows request through grantPrefix = true.
            val flags: Int = if (grantPrefix) {
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
            } else {
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            }
            // addFlags changes the caller's intent, so the added flags stay on it after this
            // method returns.
            intent.addFlags(flags)
            when (uri.scheme) {
                ContentResolver.SCHEME_CONTENT -> {
                    // MATCH_DEFAULT_ONLY limits the list to activities that accept
                    // CATEGORY_DEFAULT.
                    val resInfoList = context.packageManager.queryIntentActivities(
                        intent,
                        PackageManager.MATCH_DEFAULT_ONLY
                    )

                    for (resolveInfo in resInfoList) {
                        // Each package's grant is wrapped on its own, so one package that throws
                        // does not stop the grants to the rest.
                        try {
                            val packageName = resolveInfo.activityInfo.packageName
                            context.grantUriPermission(packageName, uri, flags)
                        } catch (_: Throwable) {
                        }
                    }
                }

                ContentResolver.SCHEME_FILE -> {
                    val file = File(uri.path ?: "")

                    // The checks stop at the first failure, so at most one reason is logged. No
                    // permission is granted for file URIs in any case.
                    when {
                        !file.exists() -> {
                            FirebaseCrashlytics.getInstance().log("File doesn't exist: $uri")
                        }

                        !file.canRead() -> {
                            FirebaseCrashlytics.getInstance().log("File can't be read: $uri")
                        }

                        !file.canWrite() && intent.flags and Intent.FLAG_GRANT_WRITE_URI_PERMISSION != 0 -> {
                            FirebaseCrashlytics.getInstance().log("File can't be written: $uri")
                        }
                    }
                    return
                }

                else -> {
                    FirebaseCrashlytics.getInstance().log("Unsupported URI scheme: ${uri.scheme}")
                    return
                }
            }
        } catch (e: Throwable) {
            // Any error in the grant stage is recorded and skips the persistable-permission step.
            FirebaseCrashlytics.getInstance().recordException(e)
            return
        }

        try {
            // The system throws SecurityException unless the URI came from a document provider
            // with a persistable grant. That error is swallowed, so transient access remains the
            // only access.
            context.contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
        } catch (_: Throwable) {
        }
    }

    /**
     * Any status other than SUCCESS gives false, such as services missing, disabled or in need of
     * an update.
     */
    fun isGooglePlayAvailable(application: Application): Boolean {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val status = googleApiAvailability.isGooglePlayServicesAvailable(application)

        return status == ConnectionResult.SUCCESS
    }

    /**
     * Runs on the IO dispatcher and turns an activity result into one callback call. RESULT_OK
     * with a tree URI gives success. A missing URI or a null DocumentFile gives a specific failure
     * message, and any other result code gives the cancellation message. Its only caller shown is
     * the catch path of requestDocuments, which passes (0, null) and so always reports
     * cancellation. Any throwable inside the try, including one thrown by the callback itself,
     * leads to a second call with that throwable.
     */
    private fun onDocumentResult(resultCode: Int, data: Intent?) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                if (resultCode == Activity.RESULT_OK) {
                    val uri = data?.data

                    if (uri == null) {
                        documentCallback?.invoke(ConversionResult.failure(Exception(getStringResource(
                            R.string.document_uri_access_denied))))
                    } else {
                        // fromTreeUri expects a tree URI, such as one returned by a directory
                        // picker.
                        val documentFile = DocumentFile.fromTreeUri(
                            MyApplication.getApplication(),
                            uri
                        )

                        if (documentFile == null) {
                            documentCallback?.invoke(ConversionResult.failure(Exception(getStringResource(
                                R.string.document_file_access_denied))))
                        } else {
                            documentCallback?.invoke(
                                ConversionResult.success(documentFile)
                            )
                        }
                    }
                } else {
                    documentCallback?.invoke(ConversionResult.failure(Exception(getStringResource(
                        R.string.document_picking_operation_cancelled_by_user))))
                }
            } catch (e: Throwable) {
                documentCallback?.invoke(ConversionResult.failure(e))
                FirebaseCrashlytics.getInstance().recordException(e)
            }
            // Clearing the callback here means a later result cannot reach a request that has
            // already been answered.
            documentCallback = null
        }
    }

    /**
     * Same pattern as onDocumentResult, but it builds a UriBlockDevice bucket from the single
     * returned URI; itemMode decides whether the bucket is readable or writeable. requestItems
     * calls it with (0, null) when launching the picker throws.
     */
    private fun onItemResult(resultCode: Int, data: Intent?) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                if (resultCode == Activity.RESULT_OK) {
                    val uri = data?.data

                    if (uri == null) {
                        itemCallback?.invoke(ConversionResult.failure(Exception(getStringResource(
                            R.string.file_uri_access_denied))))
                    } else {
                        val item = if (itemMode == Constants.ACTION_PICK) {
                            uri.toReadableBucket(false)
                        } else {
                            uri.toWriteableBucket(false)
                        }
                        itemCallback?.invoke(ConversionResult.success(item))
                    }
                } else {
                    itemCallback?.invoke(ConversionResult.failure(Exception(getStringResource(
                        R.string.file_picking_operation_cancelled_by_user))))
                }
            } catch (e: Throwable) {
                itemCallback?.invoke(ConversionResult.failure(e))
                FirebaseCrashlytics.getInstance().recordException(e)
            }
            itemCallback = null
        }
    }

    /**
     * Copies every extra of the result intent into a map. A non-OK result, a result without
     * extras, and any exception all give an empty map, so the callback cannot tell a cancellation
     * from an empty reply.
     */
    private fun onMapResult(resultCode: Int, data: Intent?) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                if (resultCode == Activity.RESULT_OK) {
                    val extras = data?.extras
                    // Bundle.get is deprecated on newer API levels, hence the suppression. Values
                    // keep whatever type the bundle holds them as.
                    val map: Map<String, Any?> = extras?.keySet()?.associateWith {
                        @Suppress("DEPRECATION")
                        extras?.get(it)
                    } ?: mapOf()

                    mapCallback?.invoke(map)
                } else {
                    mapCallback?.invoke(mapOf())
                }
            } catch (e: Throwable) {
                mapCallback?.invoke(mapOf())
                FirebaseCrashlytics.getInstance().recordException(e)
            }
            mapCallback = null
        }
    }

    /**
     * Reads only data.data and never clipData, so the list it builds has at most one element.
     * RESULT_OK with no URI still gives success, with an empty list.
     */
    private fun onItemsResult(resultCode: Int, data: Intent?) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                if (resultCode == Activity.RESULT_OK) {
                    val itemsList: ArrayList<Uri> = data?.data?.let { listOf(it) }?.let { ArrayList(it) } ?: ArrayList()
                    val list = itemsList.map {
                        if (itemsMode == Constants.ACTION_PICK) {
                            it.toReadableBucket(false)
                        } else {
                            it.toWriteableBucket(false)
                        }
                    }

                    itemsCallback?.invoke(ConversionResult.success(ArrayList(list)))
                } else {
                    itemsCallback?.invoke(ConversionResult.failure(Exception(getStringResource(
                        R.string.file_picking_operation_cancelled_by_user))))
                }
            } catch (e: Throwable) {
                itemsCallback?.invoke(ConversionResult.failure(e))
                FirebaseCrashlytics.getInstance().recordException(e)
            }
            itemsCallback = null
        }
    }

    /**
     * Stores the callback and mode before it looks for an activity. When there is no current
     * activity, it returns without calling the callback, which stays stored. A picker result goes
     * to onPickDirActivityResult. If launching the picker throws, onDocumentResult(0, null)
     * reports cancellation.
     */
    fun requestDocuments(
        mode: String = "",
        onFinished: suspend (ConversionResult<DocumentFile>) -> Unit
    ) {
        documentCallback = onFinished
        documentMode = mode
        val mainActivity = MyMainActivity.currentActivity() ?: return

        try {
            mainActivity.pickDirectory(
                object : ActivityResultCallback<ActivityResult> {
                    override fun onActivityResult(result: ActivityResult) {
                        // onPickDirActivityResult is a suspend function that shows a progress
                        // fragment, so it runs in a coroutine on the main dispatcher.
                        CoroutineScope(Dispatchers.Main).launch { onPickDirActivityResult(result.resultCode, result.data) }
                    }
                }
            )
        } catch (_: Throwable) {
            onDocumentResult(0, null)
        }
    }

    /**
     * Follows the same ordering as requestDocuments. The picker result goes to
     * handlePickFileResult on the main dispatcher, and a launch failure goes to onItemResult(0,
     * null).
     */
    fun requestItems(
        mode: String = "",
        onFinished: suspend (ConversionResult<UriBlockDevice>) -> Unit
    ) {
        itemCallback = onFinished
        itemMode = mode
        val mainActivity = MyMainActivity.currentActivity() ?: return

        try {
            mainActivity.pickItem(
                object : ActivityResultCallback<ActivityResult> {
                    override fun onActivityResult(result: ActivityResult) {
                        CoroutineScope(Dispatchers.Main).launch { handlePickFileResult(result.resultCode, result.data) }
                    }
                }
            )
        } catch (_: Throwable) {
            onItemResult(0, null)
        }
    }

    /**
     * Takes no mode. The result goes to onMapResult without an extra coroutine, because
     * onMapResult launches its own IO coroutine.
     */
    fun requestMap(
        onFinished: suspend (Map<String, Any?>) -> Unit
    ) {
        mapCallback = onFinished
        val mainActivity = MyMainActivity.currentActivity() ?: return

        try {
            mainActivity.pickMap(
                object : ActivityResultCallback<ActivityResult> {
                    override fun onActivityResult(result: ActivityResult) {
                        onMapResult(result.resultCode, result.data)
                    }
                }
            )
        } catch (_: Throwable) {
            onMapResult(0, null)
        }
    }

    /**
     * The picker result goes to the top-level handlePickItemsResult, which reads itemsMode and, on
     * a single-URI failure, itemsCallback.
     */
    fun requestItemsList(
        mode: String = "",
        onFinished: suspend (ConversionResult<ArrayList<UriBlockDevice>>) -> Unit
    ) {
        itemsCallback = onFinished
        itemsMode = mode
        val mainActivity = MyMainActivity.currentActivity() ?: return

        try {
            mainActivity.pickItems(
                object : ActivityResultCallback<ActivityResult> {
                    override fun onActivityResult(result: ActivityResult) {
                        CoroutineScope(Dispatchers.Main).launch { handlePickItemsResult(result.resultCode, result.data) }
                    }
                }
            )
        } catch (_: Throwable) {
            onItemsResult(0, null)
        }
    }

    /**
     * Rounds up to a whole number of 256 MiB segments. For example, 1 byte and 268435456 bytes
     * both give 268435456, 300 MiB gives 512 MiB, and 0 stays 0 because 0 % segmentSize is 0.
     */
    fun roundUpToSegment(length: Long): Long {
        val segmentSize = 256L * 1024 * 1024 // 256 MiB in bytes

        return if (length % segmentSize == 0L) {
            length // No need to adjust
        } else {
            ((length / segmentSize) + 1) * segmentSize // Round up to the next multiple
        }
    }

    fun sanitizeFilename(filename: String): String {
        var modfilename: String = filename.replace("".toRegex(), "")

        // Each character listed in invalidChars is replaced with an underscore, one character at a
        // time.
        for (invalidChar in invalidChars) {
            modfilename = modfilename.replace(invalidChar, '_')
        }

        modfilename = modfilename.replace("".toRegex(), " ")

        // trim drops whitespace at both ends, including any space the previous replacement put
        // there.
        return modfilename.trim()
    }

    /**
     * Serializes the pairs as an array of PurchaseWithValue, so Gson writes each Purchase by
     * reflection next to its Int. The new JSON replaces whatever was stored under name, and
     * loadPurchases reads it back. edit without arguments applies asynchronously rather than
     * committing.
     */
    fun savePurchases(name: String, data: ArrayList<Pair<Purchase, Int>>) {
        val value = Gson().toJson(data.map { PurchaseWithValue(it.first, it.second) }.toTypedArray())

        prefs.edit {
            remove(name)
        }

        prefs.edit {
            putString(name, value)
        }
    }

    /**
     * The JSON shape that savePurchases writes and loadPurchases reads. Gson uses the property
     * names as JSON keys, so renaming a field stops stored entries from mapping onto it.
     */
    data class PurchaseWithValue(
        val purchase: Purchase,
        val value: Int
    )

    /**
     * Queues an AlertDialogCoroutine on actionQueue. Null callbacks become no-op lambdas, and a
     * null button text leaves that button out. The constructor takes messageColor last, unlike
     * this signature, so the positional arguments in the call must be kept in step when either
     * side changes.
     */
    @SuppressLint("DiscouragedApi")
    fun showDialog(
        title: String,
        message: CharSequence,
        positiveText: String? = null,
        negativeText: String? = null,
        onPositive: (suspend () -> Unit)? = null,
        onNegative: (suspend () -> Unit)? = null,
        titleColor: Int? = null,
        messageColor: Int? = null,
        positiveColor: Int? = null,
        negativeColor: Int? = null
    ) {
        this.actionQueue.submit {
            AlertDialogCoroutine(
                title, message, positiveText, negativeText, titleColor, positiveColor, negativeColor, onPositive ?: {}, onNegative ?: {}, messageColor
            ).run()
        }
    }

    /**
     * Queues an AlertButtonDialogCoroutine. A null title leaves the dialog untitled. The negative
     * button only dismisses, and the positive button runs onPositive on the IO dispatcher.
     */
    fun showConfirmDialog(
        title: String?,
        msg: String,
        positive: String,
        negative: String,
        onPositive: suspend () -> Unit
    ) {
        this.actionQueue.submit {
            AlertButtonDialogCoroutine(
                title, msg, positive, negative, onPositive
            ).run()
        }
    }

    @Suppress("SpellCheckingInspection")
    fun mimeTypeFromUrl(mimeTypeUrl: String?): String {
        return MimeTypeMap.getFileExtensionFromUrl(mimeTypeUrl)?.let {
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(it)
        } ?: "*/*"
    }

    @Suppress("SpellCheckingInspection")
    fun mimeTypeFromPath(path: String): String {
        val extension = MimeTypeMap.getSingleton().getMimeTypeFromExtension(File(path).extension)
        return if (extension.isNullOrEmpty()) {
            "application/octet-stream" // Generic binary file
        } else {
            extension
        }
    }

    /**
     * Arguments are passed to InputTextDialogCoroutine by position. msg becomes the label above
     * the field, title becomes the dialog title, inputType becomes maxLength, and multiline
     * becomes allowPaths. A positive inputType therefore caps the input length, and the field's
     * own input type is always plain text.
     */
    fun showOptionsDialog(
        title: String,
        value: String?,
        hint: String?,
        inputType: Int = -1,
        multiline: Boolean = false,
        okTxt: String,
        msg: String? = null,
        negative: String? = null,
        onPositive: (suspend (String) -> Unit)? = null,
        onNegative: (suspend () -> Unit)? = null
    ) {
        this.actionQueue.submit {
            InputTextDialogCoroutine(
                msg,
                value,
                hint,
                inputType,
                multiline,
                title,
                okTxt,
                negative,
                onPositive,
                onNegative
            ).run()
        }
    }

    fun showParentalGate(
        onSuccess: () -> Unit,
        onFailure: () -> Unit
    ) {
        // Both factors are drawn from 5 to 9 inclusive, so the expected answer lies between 25 and
        // 81. For example, 7 and 8 make ParentalGateCheck receive 56. Cancel hands onFailure to
        // ParentalGateAction.
        val numberOne = (5..9).random()
        val numberTwo = (5..9).random()

        showOptionsDialog(
            getStringResource(R.string.parental_verification),
            "",
            getStringResource(R.string.enter_answer),
            InputType.TYPE_CLASS_NUMBER,
            false,
            getStringResource(R.string.submit),
            getFormattedString(R.string.parental_gate_question, numberOne, numberTwo),
            getStringResource(R.string.cancel),
            ParentalGateCheck(numberOne * numberTwo, onSuccess, onFailure),
            ParentalGateAction(onFailure)
        )
    }

    fun showSuccessDialog() {
        val randomString = arrayListOf("", "", "", "")

        // Only the OK button is added because negativeText is null, and tapping it runs
        // ShowSuccessMessage. The message appends a randomly chosen entry of randomString after a
        // space.
        showDialog(
            getStringResource(R.string.success),
            "${getStringResource(R.string.operation_completed_successfully)} ${randomString[randomString.indices.random()]}",
            getStringResource(R.string.ok),
            null,
            ShowSuccessMessage(),
            null
        )
    }

    /**
     * Each size is rounded up to whole blocks by ceiling division. For example, sizes [1, 4096,
     * 4097] with blockSize 4096 give 4096 + 4096 + 8192 = 16384. A size of 0 adds nothing, and a
     * blockSize of 0 throws ArithmeticException.
     */
    fun sumBlockSizes(fileSizes: List<Long>, blockSize: Long): Long =
        fileSizes.sumOf { size ->
            // Round up to the nearest multiple of the block size
            val blocksUsed = (size + blockSize - 1) / blockSize
            blocksUsed * blockSize
        }

    private fun scaled(value: Double, factor: Double): String {
        // The remainder is rounded to the nearest integer, so a remainder below 0.5 counts as
        // exact. For example, 2048.3 scaled by 1024 leaves 0.3 and prints "2", while 1536 leaves
        // 512 and takes the formatted branch.
        val round = (value % factor).toFloat().roundToInt() == 0

        return if (round) {
            "${(value / factor).toFloat().roundToInt()}"
        } else {
            "".format(Locale.US, value / factor)
        }
    }

    private fun scaledInt(value: Double, factor: Double): String {
        // toInt truncates, so any remainder below 1 counts as exact. For example, three GiB plus
        // 0.9 bytes prints "3".
        val round = (value % factor).toInt() == 0

        return if (round) {
            "${(value / factor).toInt()}"
        } else {
            "".format(Locale.US, value / factor)
        }
    }

    /**
     * Picks binary units by range and returns the number without a unit suffix. Sizes under 1024
     * print as a truncated integer, for example 1023.9 gives "1023". KiB and MiB use scaled, while
     * GiB and larger use scaledInt, so 5 MiB gives "5". Negative values and NaN match no range and
     * return "0 Byte".
     */
    private fun formatBytes(size: Double): String {
        val KILOBYTE = 1024.0
        val MEGABYTE = KILOBYTE * KILOBYTE
        val GIGABYTE = KILOBYTE * MEGABYTE
        val TERABYTE = KILOBYTE * GIGABYTE
        return when (size) {
            in 0.0..<KILOBYTE -> "${size.toInt()}"
            in KILOBYTE..<MEGABYTE -> {
                scaled(size, KILOBYTE)
            }
            in MEGABYTE..<GIGABYTE -> {
                scaled(size, MEGABYTE)
            }
            in GIGABYTE..<TERABYTE -> {
                scaledInt(size, GIGABYTE)
            }
            in TERABYTE..Double.POSITIVE_INFINITY -> {
                scaledInt(size, TERABYTE)
            }
            else -> {
                "0 Byte"
            }
        }
    }

    /**
     * Converting to Double loses precision for Long values above 2^53.
     */
    fun formatBytesValue(size: Number): String = formatBytes(size.toDouble())

    fun formatSizeShort(size: Number): String {
        val length = size.toDouble()
        val KILOBYTE = 1024.0

        // The range is closed, so exactly 1024 still prints as "1024". Larger values are divided
        // by 1024, so 2048 gives "2".
        if ((0.0..KILOBYTE).contains(length)) {
            return "${length.toInt()}"
        } else {
            return scaled(length, KILOBYTE)
        }
    }

    /**
     * Switches unit at multiples of 1000 but divides by powers of 1024. For example, 1000 bytes
     * already enters the kilobyte branch and is passed to scaled as 1000/1024. Every branch uses
     * scaled, so 2 MiB prints "2". The last branch begins at 1000 GiB but divides by TERABYTE.
     */
    private fun formatBytesSi(size: Double): String {
        val KILOBYTE = 1024.0
        val MEGABYTE = KILOBYTE * KILOBYTE
        val GIGABYTE = KILOBYTE * MEGABYTE
        val TERABYTE = KILOBYTE * GIGABYTE
        return when (size) {
            in 0.0..<1000.0 -> "${size.toInt()}"
            in 1000.0..<1000.0 * KILOBYTE -> {
                scaled(size, KILOBYTE)
            }
            in 1000.0 * KILOBYTE..<1000.0 * MEGABYTE -> {
                scaled(size, MEGABYTE)
            }
            in 1000.0 * MEGABYTE..<1000.0 * GIGABYTE -> {
                scaled(size, GIGABYTE)
            }
            in 1000.0 * GIGABYTE..Double.POSITIVE_INFINITY -> {
                scaled(size, TERABYTE)
            }
            else -> {
                "0 Byte"
            }
        }
    }

    fun formatBytesSiValue(size: Number): String = formatBytesSi(size.toDouble())

    /**
     * A missing, empty or whitespace-only entry gives an empty list. Otherwise the JSON is parsed
     * as PurchaseWithValue and rebuilt into pairs in stored order. Malformed JSON throws to the
     * caller.
     */
    fun loadPurchases(name: String): ArrayList<Pair<Purchase, Int>> {
        val defaultValue = ""
        val jsonString: String? = prefs.getString(name, defaultValue)

        return if (jsonString.isNullOrEmpty() || jsonString.trim().isEmpty()) {
            arrayListOf()
        } else {
            val objectList = fromJsonList<PurchaseWithValue>(jsonString, Array<PurchaseWithValue>::class.java)

            ArrayList(objectList.map { Pair(it.purchase, it.value) })
        }
    }

    /**
     * Tries the application context first, then the current activity; a null activity makes the !!
     * throw, which runCatching absorbs. It never throws, and if both lookups fail it returns the
     * empty default.
     */
    fun getStringResource(stringId: Int): String {
        return runCatching {
            MyApplication.getApplication().getString(stringId)
        }.getOrElse {
            runCatching {
                MyMainActivity.currentActivity()!!.getString(stringId)
            }.getOrDefault("")
        }
    }

    /**
     * Uses the same fallback chain as getStringResource. A format error in either lookup is also
     * caught and ends in the empty default.
     */
    fun getFormattedString(@StringRes stringId: Int, vararg formatArgs: Any): String {
        return runCatching {
            MyApplication.getApplication().getString(stringId, *formatArgs)
        }.getOrElse {
            runCatching {
                MyMainActivity.currentActivity()!!.getString(stringId, *formatArgs)
            }.getOrDefault("")
        }
    }

    init {
        // The preferences name is ANDROID_ID when it is non-null and non-empty. Otherwise, or if
        // reading it throws, the name is "app_data". The same name is used for the plain settings
        // file and for the main store.
        val name = runCatching {
            val deviceId = Settings.Secure.getString(
                    MyApplication.getApplication().contentResolver,
                    Settings.Secure.ANDROID_ID
                )?.ifEmpty { null }
     
            deviceId ?: "app_data"
        }.getOrNull() ?: "app_data"
        val settingsPrefs = MyApplication.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE)
        // The stored flag defaults to true, so the first run tries encryption. Once it is stored
        // as false, later runs go straight to FallbackPreferences and never retry encryption.
        val hasEncryption = settingsPrefs.getBoolean("", true)
        val ctx = MyApplication.getApplication()

        try {
            if (hasEncryption) {
                // The master key lives in the Android Keystore. Building it or the encrypted
                // preferences can throw, which sends control to the catch below.
                val masterKey = MasterKey.Builder(ctx)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
                prefs = EncryptedSharedPreferences.create(
                    ctx,
                    name,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
                settingsPrefs.edit {
                    putBoolean("", true)
                }
            } else {
                prefs = FallbackPreferences(
                    ctx,
                    name,
                    name
                )
                settingsPrefs.edit  {
                    putBoolean("", false)
                }
            }
        } catch (_: Throwable) {
            // Any failure while building the key or the encrypted store falls back here and stores
            // the flag as false, so later runs skip encryption.
            prefs = FallbackPreferences(
                ctx,
                name,
                name
            )
            settingsPrefs.edit {
                putBoolean("", false)
            }
        }
    }


    /**
     * Handles a directory-picker result. A non-OK code reports CANCELED, and missing data reports
     * FAILED. Otherwise it shows a progress dialog, grants access with the prefix flag, and checks
     * the tree against documentMode. Each callback call runs in its own main-dispatcher coroutine,
     * so documentCallback is read when that coroutine starts. The field is not cleared here. The
     * finally block runs on every path, including the early returns.
     */
    suspend fun onPickDirActivityResult(resultCode: Int, intent: Intent?) {
        val progressDialog: ProgressDialog = ProgressDialog.newInstance()
        try {
            if (resultCode != Activity.RESULT_OK) {
                CoroutineScope(Dispatchers.Main).launch {
                    documentCallback?.invoke(ConversionResult(BravaLor.BravaLorStatus.CANCELED))
                }
                return  // Operation was canceled
            }
            if (intent == null || intent.getData() == null) {
                CoroutineScope(Dispatchers.Main).launch {
                    documentCallback?.invoke(
                        ConversionResult(
                            BravaLor.BravaLorStatus.FAILED,
                            error = "No directory selected or data is null"
                        )
                    )
                }
                return
            }

            progressDialog.showDialog(
                getStringResource(R.string.loading),
                getStringResource(R.string.please_wait)
            )
            // A null current activity makes the !! throw. The outer catch then records the error
            // and reports FAILED.
            progressDialog.attach(MyMainActivity.currentActivity()!!.supportFragmentManager, null)
            val uri: Uri = intent.getData()!!
            val application: Application = MyApplication.getApplication()


            // grantPrefix is true, so the grant covers the whole tree and adds flags to this
            // result intent. The method then tries to take a persistable permission for the URI.
            grantUriAccess(application, intent, uri, true)
            try {
                // Create a DocumentFile from the URI
                val documentDir = DocumentFile.fromTreeUri(MyApplication.getApplication(), intent.getData()!!)
                // Check read/write permissions
                val canRead =
                    if (documentMode == "rw" || documentMode == "r") (documentDir != null && documentDir.canRead())
                    else true
                val canWrite =
                    if (documentMode == "rw") (documentDir != null && documentDir.canWrite())
                    else true

                if (documentDir != null && documentDir.exists() && documentDir.isDirectory && canRead && canWrite) {
                    CoroutineScope(Dispatchers.Main).launch {
                        documentCallback?.invoke(
                            ConversionResult(
                                BravaLor.BravaLorStatus.SUCCESS,
                                documentFile = documentDir
                            )
                        )
                    }
                } else {
                    CoroutineScope(Dispatchers.Main).launch {
                        documentCallback?.invoke(
                            ConversionResult(
                                BravaLor.BravaLorStatus.FAILED,
                                error = "Directory not accessible or doesn't exist"
                            )
                        )
                    }
                }

            } catch (t: Throwable) {
                CoroutineScope(Dispatchers.Main).launch {
                    documentCallback?.invoke(
                        ConversionResult(
                            BravaLor.BravaLorStatus.FAILED,
                            error = t.message ?: "An error occurred"
                        )
                    )
                }
            }


        } catch (t: Throwable) {
            FirebaseCrashlytics.getInstance().recordException(t)
            CoroutineScope(Dispatchers.Main).launch {
                documentCallback?.invoke(
                    ConversionResult(
                        BravaLor.BravaLorStatus.FAILED,
                        error = t.message ?: "An error occurred"
                    )
                )
            }
        } finally {
            progressDialog.dismiss()
        }
    }


    /**
     * run dismisses the shared dialog, builds a non-cancelable alert, shows it, and stores it in
     * Utils.dialog. It then applies the optional colors and widens the window. A failure while
     * building or showing aborts run, while failures in coloring or sizing are only recorded.
     */
    class AlertDialogCoroutine(
        private val title: String?,
        private val message: CharSequence?,
        private val positiveText: String?,
        private val negativeText: String?,
        private val titleColor: Int?,
        private val positiveColor: Int?,
        private val negativeColor: Int?,
        private val positiveCallback: suspend () -> Unit,
        private val negativeCallback: suspend () -> Unit,
        private val messageColor: Int?
    ) {

        fun run() {
            try {
                val activity = MyMainActivity.currentActivity() ?: return
                try { Utils.dialog?.dismiss() } catch (_: Throwable) {}
                val builder = AlertDialog.Builder(
                    activity,
                    R.style.MyDialogTheme
                )
                try {
                    builder.setTitle(title)
                    builder.setMessage(message)
                    builder.setCancelable(false)
                    // Clears the shared reference when this alert is dismissed.
                    builder.setOnDismissListener { Utils.dialog = null }
                    if (positiveText != null) {
                        // A button is added only when its text is non-null, so a null text leaves
                        // that button off the alert.
                        builder.setPositiveButton(positiveText) { d, _ ->
                            try {
                                d.dismiss()
                                // The callback runs in a new scope built from Dispatchers.IO, so the
                                // click handler returns at once and the dialog is already
                                // dismissed when the callback starts.
                                CoroutineScope(Dispatchers.IO).launch {
                                    positiveCallback()
                                }
                            } catch (t: Throwable) { FirebaseCrashlytics.getInstance().recordException(t) }
                        }
                    }
                    if (negativeText != null) {
                        builder.setNegativeButton(negativeText) { d, _ ->
                            try {
                                d.dismiss()
                                CoroutineScope(Dispatchers.IO).launch {
                                    negativeCallback()
                                }
                            } catch (t: Throwable) { FirebaseCrashlytics.getInstance().recordException(t) }
                        }
                    }
                    // Colors and width are set after show, because the title view, message view
                    // and buttons exist only once the dialog is shown, and getButton returns null
                    // before that.
                    Utils.dialog = builder.show()
                } catch (t: Throwable) {
                    FirebaseCrashlytics.getInstance().recordException(t)
                    return
                }
                try {
                    if (titleColor != null) {
                        // The platform title view is found at runtime by its resource name. If the
                        // lookup fails, titleView is null and the title color is skipped.
                        val alertTitleId = Utils.dialog?.context?.resources?.getIdentifier("alertTitle", "id", "android")
                        val titleView: TextView? = alertTitleId?.let { Utils.dialog?.findViewById(it) }
                        @Suppress("DEPRECATION")
                        titleView?.setTextColor(
                            AppCompatResources.getColorStateList(
                                activity,
                                titleColor
                            )
                        )
                    }
                    val messageView: TextView? = Utils.dialog?.findViewById(android.R.id.message)
                    if (messageView != null && messageColor != null) {
                        @Suppress("DEPRECATION")
                        messageView.setTextColor(
                            AppCompatResources.getColorStateList(
                                activity,
                                messageColor
                            )
                        )
                    }
                    if (positiveColor != null) {
                        val positiveButton: Button? =
                            Utils.dialog?.getButton(DialogInterface.BUTTON_POSITIVE)
                        @Suppress("DEPRECATION")
                        positiveButton?.setTextColor(
                            AppCompatResources.getColorStateList(
                                activity,
                                positiveColor
                            )
                        )
                    }
                    if (negativeColor != null) {
                        val negativeButton: Button? =
                            Utils.dialog?.getButton(DialogInterface.BUTTON_NEGATIVE)
                        @Suppress("DEPRECATION")
                        negativeButton?.setTextColor(
                            AppCompatResources.getColorStateList(
                                activity,
                                negativeColor
                            )
                        )
                    }
                } catch (t: Throwable) {
                    try { FirebaseCrashlytics.getInstance().recordException(t) } catch (t2: Throwable) { FirebaseCrashlytics.getInstance().recordException(t2); return }
                }

                try {
                    val screenWidth = activity.resources.displayMetrics.widthPixels
                    // The window width is set to 90% of the screen width, for example 972 px on a
                    // 1080 px screen. Height wraps the content.
                    val width = (screenWidth * 0.9f).roundToInt()
                    val window: Window? = Utils.dialog?.window
                    window?.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
                } catch (t: Throwable) { FirebaseCrashlytics.getInstance().recordException(t) }
            } catch (t: Throwable) { FirebaseCrashlytics.getInstance().recordException(t) }
        }
    }

    /**
     * A simpler two-button alert. It stays cancelable, so the back key closes it without running
     * any callback. Any error while building or showing it is swallowed without being recorded.
     */
    class AlertButtonDialogCoroutine(
        private val title: String?,
        private val message: String,
        private val positiveText: String?,
        private val negativeText: String?,
        private val positiveCallback: suspend () -> Unit
    ) {

        fun run() {
            try {
                val activity = MyMainActivity.currentActivity() ?: return
                Utils.dialog?.dismiss()
                val builder = AlertDialog.Builder(
                    activity,
                    R.style.MyDialogTheme
                )
                if (title != null) {
                    builder.setTitle(title)
                }
                builder.setMessage(message)
                // Both buttons are always set, even when their text is null.
                builder.setPositiveButton(positiveText) {
                        dialog, _ -> onPositiveClick(positiveCallback, dialog)
                }
                builder.setNegativeButton(negativeText) {
                        dialog, _ -> onNegativeClick(dialog)
                }
                Utils.dialog = builder.show()
                val screenWidth = activity.resources.displayMetrics.widthPixels
                val width = (screenWidth * 0.9f).roundToInt()
                Utils.dialog?.window?.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
            } catch (t: Throwable) {

            }
        }

        companion object {

            /**
             * Runs the callback on the IO dispatcher without dismissing the dialog itself;
             * AlertDialog closes the dialog after a button's click listener returns.
             */
            fun onPositiveClick(function: suspend () -> Unit, di: DialogInterface) {
                CoroutineScope(Dispatchers.IO).launch {
                    function()
                }
            }

            fun onNegativeClick(di: DialogInterface) {
                di.dismiss()
            }
        }
    }

    /**
     * Builds a text-entry dialog that is not stored in Utils.dialog and does not dismiss any
     * earlier dialog. title is a label inside the content, while dialogTitle is the dialog's own
     * title. allowPaths selects a character filter that also keeps '/' and '\'.
     */
    class InputTextDialogCoroutine(
        private val title: String?,
        private val defaultText: String?,
        private val hint: String?,
        private val maxLength: Int,
        private val allowPaths: Boolean,
        private val dialogTitle: String?,
        private val positiveText: String,
        private val negativeText: String?,
        private val positiveCallback: (suspend (String) -> Unit)?,
        private val negativeCallback: (suspend () -> Unit)?
    ) {
        fun run() {
            try {
                val activity = MyMainActivity.currentActivity() ?: return
                val builder = AlertDialog.Builder(
                    activity,
                    R.style.MyDialogTheme
                )
                val container = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    // Padding values are raw pixels, not dp, so the spacing looks different on
                    // screens of different density.
                    setPadding(50, 20, 50, 20)
                }

                if (!title.isNullOrEmpty()) {
                    val tv = TextView(activity).apply {
                        text = title
                        @Suppress("DEPRECATION")
                        setTextColor(
                            AppCompatResources.getColorStateList(
                                activity,
                                R.color.miniTitle
                            )
                        )
                        setPadding(0, 0, 0, 30)
                    }
                    container.addView(tv)
                }

                val editText = EditText(activity).apply {
                    inputType = InputType.TYPE_CLASS_TEXT
                    setText(defaultText)
                    // Each inserted chunk is returned with every character outside the allowed set
                    // removed. The allowed set is letters, digits, space and - . _ + ( ) & % $ # @
                    // ! { } [ ] =. For example, typing "a:b" inserts "ab".
                    filters = arrayOf(InputFilter { source, start, end, dest, dstart, dend ->
                        if (allowPaths) {
                            val regex = Regex("[^a-zA-Z0-9 /\\\\\\-._+)(&%\$#@!{}\\[\\]=]+")
                            regex.replace(source.toString(), "")
                        } else {
                            val regex = Regex("[^a-zA-Z0-9 \\-._+)(&%\$#@!{}\\[\\]=]+")
                            regex.replace(source.toString(), "")
                        }
                    })
                    hint = this@InputTextDialogCoroutine.hint
                    @Suppress("DEPRECATION")
                    setTextColor(
                        AppCompatResources.getColorStateList(activity,
                        R.color.miniTitle
                    ))
                    @Suppress("DEPRECATION")
                    setHintTextColor(
                        AppCompatResources.getColorStateList(activity,
                        R.color.miniDescription
                    ))
                    maxLines = 1
                    if (maxLength > 0) {
                        // Appending keeps the character filter first, so the length cap applies to
                        // the text after disallowed characters are stripped.
                        filters = filters + InputFilter.LengthFilter(maxLength)
                    }
                    imeOptions = EditorInfo.IME_ACTION_NONE
                }
                container.addView(editText)

                builder
                    .setTitle(dialogTitle)
                    .setView(container)
                    .setCancelable(false)
                    .setPositiveButton(positiveText) {
                            dialog, _ -> onPositiveClick(positiveCallback, editText, dialog)
                    }

                if (negativeText != null) {
                    builder.setNegativeButton(negativeText) {
                            dialog, _ -> onNegativeClick(negativeCallback, dialog)
                    }
                }

                val dialog = builder.show()

                val width = (activity.resources.displayMetrics.widthPixels * 0.9f).roundToInt()
                // A null window makes the !! throw. That error is recorded after the dialog is
                // already on screen.
                dialog.window!!.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
            } catch (t: Throwable) {
                FirebaseCrashlytics.getInstance().recordException(t)
                t.printStackTrace()
            }
        }

        companion object {
            /**
             * Dismisses the dialog, then passes the field's text to the callback inside an IO
             * coroutine. A null callback does nothing.
             */
            fun onPositiveClick(
                function: (suspend (String) -> Unit)?,
                editText: EditText,
                di: DialogInterface
            ) {
                try {
                    di.dismiss()
                    CoroutineScope(Dispatchers.IO).launch {
                        function?.invoke(editText.text.toString())
                    }
                } catch (t: Throwable) { FirebaseCrashlytics.getInstance().recordException(t) }
            }

            /**
             * Dismisses the dialog and, if a callback was given, runs it on the IO dispatcher.
             */
            fun onNegativeClick(
                function: (suspend () -> Unit)?,
                di: DialogInterface
            ) {
                try {
                    di.dismiss()
                    CoroutineScope(Dispatchers.IO).launch {
                        function?.invoke()
                    }
                } catch (t: Throwable) { FirebaseCrashlytics.getInstance().recordException(t) }
            }
        }
    }
}

// Checks the files picked for a multi-file request and reports the outcome on the main thread
suspend fun handlePickItemsResult(resultCode: Int, data: Intent?) {
    // The finally block dismisses this progress dialog on every exit, including the early returns
    // below.
    val dialog = ProgressDialog.newInstance()
    try {
        // Only RESULT_OK goes on to check the picked files. Any other code delivers
        // MultiFileCancelNotifier on the main dispatcher and returns.
        when (resultCode) {
            Activity.RESULT_OK -> {
                if (data == null) {
                    CoroutineScope(Dispatchers.Main).launch {
                        MultiFileNoDataNotifier().deliver()
                    }
                    return
                }
                try {
                    dialog.showDialog(
                        Utils.getStringResource(R.string.loading),
                        Utils.getStringResource(R.string.please_wait)
                    )
                    // Failing to show progress, for example when there is no current activity,
                    // does not stop processing of the picked files.
                    dialog.show(MyMainActivity.currentActivity()!!.supportFragmentManager, null)
                } catch (e: Throwable) {
                    // Showing the progress dialog is best-effort
                }
            }
            else -> {
                CoroutineScope(Dispatchers.Main).launch {
                    MultiFileCancelNotifier().deliver()
                }
                return
            }
        }
        // data is non-null here because the null case returned above, so the compiler smart-casts
        // it.
        val clipData = data.clipData
        // A multi-file pick returns its URIs in clipData. Each item is granted access, opened with
        // itemsMode and checked. The first item that fails aborts the whole batch with
        // MultiFileErrorMessageNotifier, and the items accepted before it are not delivered.
        if (clipData != null) {
            val array = arrayListOf<UriBlockDevice>()
            for (i in 0 until clipData.itemCount) {
                val item = clipData.getItemAt(i)
                Utils.grantUriAccess(
                    MyApplication.getApplication(),
                    data,
                    item.uri,
                    true
                )
                try {
                    // With "rw", both channels must be open; with "r", only the read channel must
                    // be; any other mode adds the device without checks.
                    val writePermission = Utils.itemsMode == "rw"
                    val readPermission = Utils.itemsMode == "r"
                    val blockDevice = UriBlockDevice(
                        MyApplication.getApplication(),
                        item.uri,
                        Utils.itemsMode
                    )
                    if (!blockDevice.isReadChannelOpen && (writePermission || readPermission))
                        throw SecurityException("File cannot be read")
                    if (!blockDevice.isWriteChannelOpen && writePermission)
                        throw SecurityException("File cannot be written")
                    array.add(blockDevice)
                } catch (e: Throwable) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                    CoroutineScope(Dispatchers.Main).launch {
                        MultiFileErrorMessageNotifier(e).deliver()
                    }
                    return
                }
            }
            // The list can be empty only when clipData has zero items, because every item is
            // either added or ends the function.
            if (array.isEmpty())
                CoroutineScope(Dispatchers.Main).launch {
                    MultiFileNoSelectionNotifier().deliver()
                }
            else
                CoroutineScope(Dispatchers.Main).launch {
                    MultiFileSuccessNotifier(array).deliver()
                }
        } else if (data.data == null) {
            CoroutineScope(Dispatchers.Main).launch {
                MultiFileEmptyClipDataNotifier().deliver()
            }
        } else {
            // A single URI goes through the same checks as the clipData items. On failure, this
            // branch calls itemsCallback directly with FAILED instead of using a notifier.
            try {
                val uri = data.data
                Utils.grantUriAccess(
                    MyApplication.getApplication(),
                    data,
                    uri!!,
                    true
                )
                val writePermission = Utils.itemsMode == "rw"
                val readPermission = Utils.itemsMode == "r"
                val blockDevice = UriBlockDevice(
                    MyApplication.getApplication(),
                    uri,
                    Utils.itemsMode
                )
                if (!blockDevice.isReadChannelOpen && (writePermission || readPermission))
                    throw SecurityException("File cannot be read")
                if (!blockDevice.isWriteChannelOpen && writePermission)
                    throw SecurityException("File cannot be written")
                CoroutineScope(Dispatchers.Main).launch {
                    MultiFileSingleItemSuccessNotifier(blockDevice).deliver()
                }
            } catch (e: Throwable) {
                FirebaseCrashlytics.getInstance().recordException(e)
                CoroutineScope(Dispatchers.Main).launch {
                    Utils.itemsCallback?.invoke(ConversionResult(
                        BravaLor.BravaLorStatus.FAILED,
                        null,
                        e.message ?: "An error occurred"
                    ))
                }
            }
        }
    } catch (e: Throwable) {
        // Catches anything that escapes the branches above, records it, and reports it through
        // MultiFileThrowableNotifier.
        FirebaseCrashlytics.getInstance().recordException(e)
        CoroutineScope(Dispatchers.Main).launch {
            MultiFileThrowableNotifier(e).deliver()
        }
    } finally {
        try {
            dialog.dismiss()
        } catch (e: Throwable) {
            // Dismissing the progress dialog is best-effort
        }
    }
}

/**
 * Invokes the callback if one is given; null does nothing.
 */
suspend fun alertFirstCallbackCoroutine(callback: (suspend () -> Unit)?) {
    callback?.invoke()
}

/**
 * Has the same body as alertFirstCallbackCoroutine.
 */
suspend fun alertSecondCallbackCoroutine(callback: (suspend () -> Unit)?) {
    callback?.invoke()
}
