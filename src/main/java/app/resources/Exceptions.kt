package app.resources

/** A native file-system call failed (thrown by Fat around every native call). */
class FatNativeException : RuntimeException()

/** A resource (native library, worker, socket) could not be had. */
class ResourceException(message: String?) : Exception(message)

/** The user or the app cancelled a running operation. */
class OperationCanceledException : Exception()
