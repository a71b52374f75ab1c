/*
 * Maps a class to a sequence of only the fields it declares itself.
 */
package io.bidmachine.analytics.internal.reflection

import java.lang.reflect.Field

internal object DeclaredFieldsMapper: (Class<*>) -> Sequence<Field> {
    override fun invoke(clazz: Class<*>): Sequence<Field> {
        return clazz.declaredFields.asSequence()
    }
}
