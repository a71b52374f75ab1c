/*
 * Holds one operation's status, payload and message, folding several constructor names into one
 * payload and one message.
 */
package bravalor

/**
 * The result of a file-system or picker operation: a status, an optional payload and an optional
 * message. Callers name the payload [data] (also read as [value], [value()], [items], [file]) and
 * the message [message]; the constructor also takes them as `items`/`documentFile` and
 * `errorMessage`/`error`.
 */
class ConversionResult<T>(
    val status: BravaLor.BravaLorStatus,
    data: T? = null,
    message: String? = null,
    errorMessage: String? = null,
    error: String? = null,
    items: T? = null,
    documentFile: T? = null,
) {
    /**
     * The first non-null value wins, in the order data, items, documentFile.
     */
    val data: T? = data ?: items ?: documentFile
    /**
     * The message follows the same order: ConversionResult(FAILED, errorMessage = "x") has message
     * "x", unless message was also given.
     */
    val message: String? = message ?: errorMessage ?: error
    val value: T? get() = data
    fun value(): T? = data
    val items: T? get() = data
    val file: T? get() = data

    companion object {
        fun <T> success(data: T): ConversionResult<T> = ConversionResult(BravaLor.BravaLorStatus.SUCCESS, data)
        /**
         * The payload stays null, and the message is the throwable's message, which may be null.
         */
        fun <T> failure(t: Throwable): ConversionResult<T> = ConversionResult(BravaLor.BravaLorStatus.FAILED, message = t.message)
    }
}

typealias BravaLorStatus = BravaLor.BravaLorStatus
typealias FileSystemType = BravaLor.FileSystemType
typealias FsFile = UsbFile
