package bravalor

import app.filesystem.utils.ProgressCallback
import kotlin.jvm.internal.Ref

internal class CopyFileSuccessNotifier(
    private val callback: ProgressCallback?,
    private val result: Ref.ObjectRef<*>
) {

    /**
     * Reads result.element at invoke time, not at construction. A null callback does nothing.
     */
    suspend operator fun invoke() {

        callback?.onSuccess(result.element)

    }

}
