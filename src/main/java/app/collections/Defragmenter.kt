/*
 * Declares a suspendable defragmentation contract with an optional progress callback and an
 * explicit release step.
 */
package app.collections

interface Defragmenter {
    suspend fun canDefragment(): Boolean
    suspend fun defragment()
    fun setProgressListener(listener: (suspend (stage: String, percent: Float) -> Boolean)?)
    fun release()

    class DefragmenterException(message: String) : Exception(message)
}
