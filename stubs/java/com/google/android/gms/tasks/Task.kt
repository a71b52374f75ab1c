/*
 * Stand-in for the Play services Tasks API (com.google.android.gms:play-services-tasks), which can't
 * be had here: a task that the stand-in SDKs create already finished, with a result or an
 * exception. Listeners run at once, on the caller's thread. Called members only.
 */
package com.google.android.gms.tasks

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

class Task<T> private constructor(private val value: T?, val exception: Exception?) {
    val isComplete: Boolean get() = true
    val isSuccessful: Boolean get() = exception == null

    /**
     * A failure is wrapped in a plain RuntimeException, where Play services throws
     * RuntimeExecutionException, so a catch of that type misses it here.
     */
    @Suppress("UNCHECKED_CAST")
    val result: T
        get() = if (exception == null) value as T else throw RuntimeException(exception)

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> = apply { listener.onComplete(this) }

    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> = apply {
        if (isSuccessful) listener.onSuccess(result)
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> = apply { exception?.let(listener::onFailure) }

    companion object {
        fun <T> forResult(result: T): Task<T> = Task(result, null)
        fun <T> forException(e: Exception): Task<T> = Task(null, e)
    }
}
