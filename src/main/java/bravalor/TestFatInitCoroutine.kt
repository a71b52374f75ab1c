/*
 * Reports whether native FAT init succeeds, calling it again with zeros afterwards; any Throwable
 * yields false.
 */
package bravalor

import com.torbera.filesystems.fs.fat.Fat

internal class TestFatInitCoroutine {

    suspend operator fun invoke(): Boolean =

        try {

            val initialized = Fat.fatNativeInitJni(1, 1L)

            Fat.fatNativeInitJni(0, 0L)

            initialized

        } catch (e: Throwable) {

            false

        }

}
