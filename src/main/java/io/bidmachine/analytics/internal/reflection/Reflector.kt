/*
 * Resolves classes, methods and fields by name with Java reflection and caches each lookup,
 * failures included, in concurrent maps. Method and field searches walk the superclass chain,
 * stopping before Object, and try to make each member they find accessible. The invoke calls and
 * getFieldValue build on findMethod and findField and turn any thrown exception into null.
 */
package io.bidmachine.analytics.internal.reflection

import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap

internal class Reflector {

    /**
     * Parameter types are held in a List, whose equality is structural unlike an array's, so equal
     * signatures share one cache entry.
     */
    private data class MethodKey(
        val owner: Class<*>,
        val name: String,
        val parameterTypes: List<Class<*>>,
    )

    // Cached in place of a failed lookup, since the maps cannot hold null
    private object NullValue

    private val classCache = ConcurrentHashMap<String, Any?>()
    private val methodCache = ConcurrentHashMap<MethodKey, Any?>()
    private val fieldsCache = ConcurrentHashMap<Class<*>, Array<Field>>()

    /**
     * A failed Class.forName is cached as NullValue, so a missing class is tried only once; the
     * cast maps that marker back to null.
     */
    fun findClass(name: String): Class<*>? =
        classCache.getOrPut(name) {
            runCatching { Class.forName(name) }.getOrNull() ?: NullValue
        } as? Class<*>

    /**
     * Resolves on the receiver's runtime class, using each pair's first element as the declared
     * parameter type: listOf(String::class.java to "a") finds name(String). A missing method, a
     * thrown exception and a void method all return null.
     */
    fun invokeMethod(
        receiver: Any,
        name: String,
        parameterArgs: List<Pair<Class<*>, Any?>> = emptyList(),
    ): Any? {
        val clazz = receiver.javaClass
        val parameterTypes = parameterArgs.map { it.first }
        val parameterValues = parameterArgs.map { it.second }.toTypedArray()
        
        val method = findMethod(clazz, name, parameterTypes) ?: return null
        return runCatching {
            method.invoke(receiver, *parameterValues)
        }.getOrNull()
    }

    fun invokeStatic(
        clazz: Class<*>,
        name: String,
        parameterArgs: List<Pair<Class<*>, Any?>> = emptyList(),
    ): Any? {
        val parameterTypes = parameterArgs.map { it.first }
        val parameterValues = parameterArgs.map { it.second }.toTypedArray()
        
        val method = findMethod(clazz, name, parameterTypes) ?: return null
        return runCatching {
            method.invoke(null, *parameterValues)
        }.getOrNull()
    }

    fun findMethod(owner: Class<*>, name: String, params: List<Class<*>>): Method? {
        return methodCache.getOrPut(MethodKey(owner, name, params)) {
            lookupMethod(owner, name, params) ?: NullValue
        } as? Method
    }

    /**
     * getMethod finds public methods, inherited ones included; otherwise the declared methods of
     * each superclass are tried, so non-public ones are found too. Types must match exactly: an
     * int parameter needs Int::class.javaPrimitiveType, not the boxed class.
     */
    private fun lookupMethod(owner: Class<*>, name: String, params: List<Class<*>>): Method? {
        val paramsArray = params.toTypedArray()
        runCatching { owner.getMethod(name, *paramsArray) }.getOrNull()?.let { method ->
            // A public method of a non-public class is invoked only once it is made accessible.
            runCatching { method.isAccessible = true }
            return method
        }
        var current: Class<*>? = owner
        while (current != null && current != Any::class.java) {
            runCatching { current.getDeclaredMethod(name, *paramsArray) }.getOrNull()?.let { method ->
                runCatching { method.isAccessible = true }
                return method
            }
            current = current.superclass
        }
        return null
    }

    /**
     * Cached per class. An exception while building the list caches an empty array, and failures
     * to make single fields accessible are ignored.
     */
    fun getAllFields(owner: Class<*>): Array<Field> =
        fieldsCache.getOrPut(owner) {
            runCatching {
                generateSequence(owner, SuperclassSelector)
                    .map(ArrayToSequence)
                    .flatMap(DeclaredFieldsMapper)
                    .filter(SyntheticFilter)
                    .filter(StaticFieldFilter)
                    .onEach { runCatching { it.isAccessible = true } }
                    .toList()
                    .toTypedArray()
            }.getOrElse { emptyArray() }
        }

    /**
     * Each element after InterfaceMapper contributes its interfaces and, recursively, theirs. The
     * Set collapses interfaces reached twice, and any failure caches an empty set.
     */
    fun getSupertypes(c: Class<*>): Set<Class<*>> {
        return interfaceCache.getOrPut(c) {
            kotlin.runCatching {
                generateSequence (c, InterfaceSelector)
                    .map(InterfaceMapper)
                    .flatMap { getInterfaceSequence(it) }
                    .toSet()
            }
                .getOrDefault(emptySet())
        }
    }

    private fun getInterfaceSequence (i: Class<*>) : Sequence<Class<*>>
        = i.interfaces.asSequence().flatMap {
        sequenceOf(it) + getInterfaceSequence(it)
    }

    private data class FieldKey(
        val owner: Class<*>,
        val name: String,
        val isStatic: Boolean,
    )

    private val interfaceCache = ConcurrentHashMap<Class<*>, Set<Class<*>>>()

    private val fieldCache = ConcurrentHashMap<FieldKey, Any?>()

    fun findField(owner: Class<*>, name: String, isStatic: Boolean): Field? {
        return fieldCache.getOrPut(FieldKey(owner, name, isStatic)) {
            lookupField(owner, name, isStatic) ?: NullValue
        } as? Field
    }

    /**
     * A same-named field with the other static modifier does not end the search: if a subclass
     * declares static x and its parent declares instance x, an instance lookup of x returns the
     * parent's field.
     */
    private fun lookupField(owner: Class<*>?, name: String, isStatic: Boolean): Field? {
        var current: Class<*>? = owner
        while (current != null && current != Any::class.java) {
            val field = runCatching { current.getDeclaredField(name) }.getOrNull()
            if (field != null && Modifier.isStatic(field.modifiers) == isStatic) {
                runCatching { field.isAccessible = true }
                return field
            }
            current = current.superclass
        }
        return null
    }

    /**
     * Without a receiver, an instance read returns null before any lookup. The field is searched
     * on owner, not on the receiver's class, and a failing get also gives null.
     */
    fun getFieldValue(owner: Class<*>, receiver: Any?, name: String, isStatic: Boolean): Any? {
        if (!isStatic && receiver == null) return null
        val field = findField(owner, name, isStatic) ?: return null
        return runCatching { field.get(if (isStatic) null else receiver) }.getOrNull()
    }
}
