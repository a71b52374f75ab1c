package preferences

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's settings when the encrypted store can't be opened: a plain private preferences file,
 * named [name], or [fallbackName] when that is empty.
 */
class FallbackPreferences(
    context: Context,
    name: String,
    fallbackName: String
) : SharedPreferences by context.getSharedPreferences(name.ifEmpty { fallbackName }, Context.MODE_PRIVATE)
