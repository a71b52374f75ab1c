package host

import android.app.Application
import java.io.File

/**
 * The host's part for the NTFS worker (stubs/native/worker, built as libutils.so beside the JNI
 * library): puts it into the app's native library folder, as installing the app unpacks its
 * libraries there. Ntfs starts it from `<nativeLibraryDir>/libutils.so`.
 */
object NtfsWorker {
    fun install(app: Application) {
        val info = app.applicationInfo
        if (info.nativeLibraryDir == null) info.nativeLibraryDir = File(app.dataDir, "lib").path
        val built = File(System.getProperty("java.library.path").split(File.pathSeparator).first(), "libutils.so")
        val target = File(info.nativeLibraryDir, "libutils.so")
        target.parentFile!!.mkdirs()
        built.copyTo(target, overwrite = true)
        target.setExecutable(true)
    }
}
