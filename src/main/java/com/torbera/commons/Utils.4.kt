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
import pd.y0_2
import java.io.File
import java.util.Locale
import kotlin.math.roundToInt

@SuppressLint("HardwareIds")
internal object Utils {

    @Volatile
    private var mapCallback: (suspend (Map<String, Any?>) -> Unit)? = null

    @Volatile
    private var itemCallback: (suspend (ConversionResult<UriBlockDevice>) -> Unit)? = null

    @Volatile
    private var itemsCallback: (suspend (ConversionResult<ArrayList<UriBlockDevice>>) -> Unit)? = null

    @Volatile
    private var documentCallback: (suspend (ConversionResult<DocumentFile>) -> Unit)? = null

    @Volatile
    var dialog: AlertDialog? = null

    private val actionQueue = JobQueue(true, y0_2.e())

    @Volatile
    private var itemMode: String = ""
    @Volatile
    private var itemsMode:String = ""
    @Volatile
    private var documentMode:String = ""

    var prefs: SharedPreferences

    private val invalidChars: CharArray = charArrayOf()

    private fun <T> fromJsonList(
        jsonString: String,
        arrayClass: Class<Array<T>>
    ): ArrayList<T> {
        val gson = Gson()
        val items: Array<T> = gson.fromJson(jsonString, arrayClass)
        return ArrayList(items.toList())
    }

    private fun grantUriPermissions(
        context: Context,
        intent: Intent,
        uri: Uri,
        useReadOnly: Boolean = false
    ) {
        try {
            if (uri.toString().isBlank()) {
                return
            }

            val flags: Int = if (useReadOnly) {
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
            } else {
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            }
            intent.addFlags(flags)
            when (uri.scheme) {
                ContentResolver.SCHEME_CONTENT -> {
                    val resInfoList = context.packageManager.queryIntentActivities(
                        intent,
                        PackageManager.MATCH_DEFAULT_ONLY
                    )

                    for (resolveInfo in resInfoList) {
                        try {
                            val packageName = resolveInfo.activityInfo.packageName
                            context.grantUriPermission(packageName, uri, flags)
                        } catch (_: Throwable) {
                        }
                    }
                }

                ContentResolver.SCHEME_FILE -> {
                    val file = File(uri.path ?: "")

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
            FirebaseCrashlytics.getInstance().recordException(e)
            return
        }

        try {
            context.contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
        } catch (_: Throwable) {
        }
    }

    fun isGooglePlayAvailable(application: Application): Boolean {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val status = googleApiAvailability.isGooglePlayServicesAvailable(application)

        return status == ConnectionResult.SUCCESS
    }

    private fun onDocumentResult(resultCode: Int, data: Intent?) {
        CoroutineScope(y0_2.c()).launch {
            try {
                if (resultCode == Activity.RESULT_OK) {
                    val uri = data?.data

                    if (uri == null) {
                        documentCallback?.invoke(ConversionResult.failure(Exception(getStringResource(
                            R.string.document_uri_access_denied))))
                    } else {
                        val documentFile = DocumentFile.fromTreeUri(
                            MyApplication.getInstance(),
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
            documentCallback = null
        }
    }

    private fun onItemResult(resultCode: Int, data: Intent?) {
        CoroutineScope(y0_2.c()).launch {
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

    private fun onMapResult(resultCode: Int, data: Intent?) {
        CoroutineScope(y0_2.c()).launch {
            try {
                if (resultCode == Activity.RESULT_OK) {
                    val extras = data?.extras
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

    private fun onItemsResult(resultCode: Int, data: Intent?) {
        CoroutineScope(y0_2.c()).launch {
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

    fun requestDocuments(
        mode: String = "",
        onFinished: suspend (ConversionResult<DocumentFile>) -> Unit
    ) {
        documentCallback = onFinished
        documentMode = mode
        val mainActivity = MyMainActivity.getCurrent() ?: return

        try {
            mainActivity.pickDirectory(
                object : ActivityResultCallback<ActivityResult> {
                    override fun onActivityResult(result: ActivityResult) {
                        onDocumentResult(result.resultCode, result.data)
                    }
                }
            )
        } catch (_: Throwable) {
            onDocumentResult(0, null)
        }
    }

    fun requestItems(
        mode: String = "",
        onFinished: suspend (ConversionResult<UriBlockDevice>) -> Unit
    ) {
        itemCallback = onFinished
        itemMode = mode
        val mainActivity = MyMainActivity.getCurrent() ?: return

        try {
            mainActivity.pickItem(
                object : ActivityResultCallback<ActivityResult> {
                    override fun onActivityResult(result: ActivityResult) {
                        onItemResult(result.resultCode, result.data)
                    }
                }
            )
        } catch (_: Throwable) {
            onItemResult(0, null)
        }
    }

    fun requestMap(
        onFinished: suspend (Map<String, Any?>) -> Unit
    ) {
        mapCallback = onFinished
        val mainActivity = MyMainActivity.getCurrent() ?: return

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

    fun requestItemsList(
        mode: String = "",
        onFinished: suspend (ConversionResult<ArrayList<UriBlockDevice>>) -> Unit
    ) {
        itemsCallback = onFinished
        itemsMode = mode
        val mainActivity = MyMainActivity.getCurrent() ?: return

        try {
            mainActivity.pickItems(
                object : ActivityResultCallback<ActivityResult> {
                    override fun onActivityResult(result: ActivityResult) {
                        onItemsResult(result.resultCode, result.data)
                    }
                }
            )
        } catch (_: Throwable) {
            onItemsResult(0, null)
        }
    }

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

        for (invalidChar in invalidChars) {
            modfilename = modfilename.replace(invalidChar, '_')
        }

        modfilename = modfilename.replace("".toRegex(), " ")

        return modfilename.trim()
    }

    fun savePurchases(name: String, data: ArrayList<Pair<Purchase, Int>>) {
        val value = Gson().toJson(data.map { PurchaseWithValue(it.first, it.second) }.toTypedArray())

        prefs.edit {
            remove(name)
        }

        prefs.edit {
            putString(name, value)
        }
    }

    data class PurchaseWithValue(
        val purchase: Purchase,
        val value: Int
    )

    @SuppressLint("DiscouragedApi")
    fun showDialog(
        title: String,
        msg: CharSequence,
        positive: String? = null,
        negative: String? = null,
        onPositive: (suspend () -> Unit)? = null,
        onNegative: (suspend () -> Unit)? = null,
        icon: Int? = null,
        msgId: Int? = null,
        iconId: Int? = null,
        subTitleId: Int? = null
    ) {
        this.actionQueue.submit(
            AlertDialogCoroutine(
                title, msg, positive, negative, icon, iconId, subTitleId, onPositive, onNegative, msgId
            )
        )
    }

    fun showConfirmDialog(
        title: String?,
        msg: String,
        positive: String,
        negative: String,
        onPositive: suspend () -> Unit
    ) {
        this.actionQueue.submit(
            AlertButtonDialogCoroutine(
                title, msg, positive, negative, onPositive
            )
        )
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
        this.actionQueue.submit(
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
            )
        )
    }

    fun showParentalGate(
        onSuccess: () -> Unit,
        onFailure: () -> Unit
    ) {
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

        showDialog(
            getStringResource(R.string.success),
            "${getStringResource(R.string.operation_completed_successfully)} ${randomString[randomString.indices.random()]}",
            getStringResource(R.string.ok),
            null,
            ShowSuccessMessage(),
            null
        )
    }

    fun sumBlockSizes(fileSizes: List<Long>, blockSize: Long): Long =
        fileSizes.sumOf { size ->
            // Round up to the nearest multiple of the block size
            val blocksUsed = (size + blockSize - 1) / blockSize
            blocksUsed * blockSize
        }

    private fun scaled(value: Double, factor: Double): String {
        val round = (value % factor).toFloat().roundToInt() == 0

        return if (round) {
            "${(value / factor).toFloat().roundToInt()}"
        } else {
            "".format(Locale.US, value / factor)
        }
    }

    private fun scaledInt(value: Double, factor: Double): String {
        val round = (value % factor).toInt() == 0

        return if (round) {
            "${(value / factor).toInt()}"
        } else {
            "".format(Locale.US, value / factor)
        }
    }

    private fun formatBytes(size: Double): String {
        val KILOBYTE = 1024.0
        val MEGABYTE = KILOBYTE * KILOBYTE
        val GIGABYTE = KILOBYTE * MEGABYTE
        val TERABYTE = KILOBYTE * GIGABYTE
        val result = when (size) {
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

        return result
    }

    fun formatBytesValue(size: Number): String = formatBytes(size.toDouble())

    fun formatSizeShort(size: Number): String {
        val calcSize = size.toDouble()
        val length = calcSize
        val KILOBYTE = 1024.0

        if ((0.0..KILOBYTE).contains(length)) {
            return "${length.toInt()}"
        } else {
            return scaled(length, KILOBYTE)
        }
    }

    private fun formatBytesSi(size: Double): String {
        val KILOBYTE = 1024.0
        val MEGABYTE = KILOBYTE * KILOBYTE
        val GIGABYTE = KILOBYTE * MEGABYTE
        val TERABYTE = KILOBYTE * GIGABYTE
        val result = when (size) {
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

        return result
    }

    fun formatBytesSiValue(size: Number): String = formatBytesSi(size.toDouble())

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

    fun getStringResource(stringId: Int): String {
        return runCatching {
            MyApplication.getInstance().getString(stringId)
        }.getOrElse {
            runCatching {
                MyMainActivity.getCurrent()!!.getString(stringId)
            }.getOrDefault("")
        }
    }

    fun getFormattedString(@StringRes stringId: Int, vararg formatArgs: Any): String {
        return runCatching {
            MyApplication.getInstance().getString(stringId, *formatArgs)
        }.getOrElse {
            runCatching {
                MyMainActivity.getCurrent()!!.getString(stringId, *formatArgs)
            }.getOrDefault("")
        }
    }

    init {
        val name = runCatching {
            val deviceId = Settings.Secure.getString(
                    MyApplication.getInstance().contentResolver,
                    Settings.Secure.ANDROID_ID
                )?.ifEmpty { null }
     
            deviceId ?: "app_data"
        }.getOrNull() ?: "app_data"
        val settingsPrefs = MyApplication.getInstance().getSharedPreferences(name, Context.MODE_PRIVATE)
        val hasEncryption = settingsPrefs.getBoolean("", true)
        val ctx = MyApplication.getInstance()

        try {
            if (hasEncryption) {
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

    private class AlertDialogCoroutine(
        private val title: String,
        private val msg: CharSequence,
        private val positive: String?,
        private val negative: String?,
        private val icon: Int?,
        private val iconId: Int?,
        private val subTitleId: Int?,
        private val onPositive: (suspend () -> Unit)?,
        private val onNegative: (suspend () -> Unit)?,
        private val msgId: Int?
    ) : suspend () -> Unit {
        override suspend fun invoke() {
            val activity = MyMainActivity.getCurrent() ?: return
            val builder = AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
            icon?.let { builder.setIcon(it) }
            positive?.let {
                builder.setPositiveButton(it) { _, _ ->
                    CoroutineScope(y0_2.c()).launch { onPositive?.invoke() }
                }
            }
            negative?.let {
                builder.setNegativeButton(it) { _, _ ->
                    CoroutineScope(y0_2.c()).launch { onNegative?.invoke() }
                }
            }
            dialog = builder.show()
        }
    }

    private class AlertButtonDialogCoroutine(
        private val title: String?,
        private val msg: String,
        private val positive: String,
        private val negative: String,
        private val onPositive: suspend () -> Unit
    ) : suspend () -> Unit {
        override suspend fun invoke() {
            val activity = MyMainActivity.getCurrent() ?: return
            val builder = AlertDialog.Builder(activity)
                .setMessage(msg)
                .setPositiveButton(positive) { _, _ ->
                    CoroutineScope(y0_2.c()).launch { onPositive() }
                }
                .setNegativeButton(negative, null)
            title?.let { builder.setTitle(it) }
            dialog = builder.show()
        }
    }

    private class InputTextDialogCoroutine(
        private val msg: String?,
        private val value: String?,
        private val hint: String?,
        private val inputType: Int,
        private val multiline: Boolean,
        private val title: String,
        private val positive: String,
        private val negative: String?,
        private val onPositive: (suspend (String) -> Unit)?,
        private val onNegative: (suspend () -> Unit)?
    ) : suspend () -> Unit {
        override suspend fun invoke() {
            val activity = MyMainActivity.getCurrent() ?: return
            val input = EditText(activity)
            input.setText(value)
            input.hint = hint
            // -1 keeps the default input type of the field
            if (inputType != -1) {
                input.inputType = inputType
            }
            input.setSingleLine(!multiline)

            val builder = AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(positive) { _, _ ->
                    val text = input.text.toString()
                    CoroutineScope(y0_2.c()).launch { onPositive?.invoke(text) }
                }
            msg?.let { builder.setMessage(it) }
            negative?.let {
                builder.setNegativeButton(it) { _, _ ->
                    CoroutineScope(y0_2.c()).launch { onNegative?.invoke() }
                }
            }
            dialog = builder.show()
        }
    }

    private class ParentalGateCheck(
        private val number: Int,
        private val onSuccess: () -> Unit,
        private val onFailure: () -> Unit
    ) : suspend (String) -> Unit {
        override suspend fun invoke(data: String) {
            if (data.toIntOrNull() == number) {
                onSuccess()
            } else {
                onFailure()
            }
        }
    }

    private class ParentalGateAction(
        private val onFailure: () -> Unit
    ) : suspend () -> Unit {
        override suspend fun invoke() {
            onFailure()
        }
    }

    private class ShowSuccessMessage : suspend () -> Unit {
        override suspend fun invoke() {
            // Nothing to do when the success dialog is confirmed
        }
    }

}
