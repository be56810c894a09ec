/*
 * Part of the working Firebase Realtime Database replacement (see FirebaseDatabase.kt): the data
 * at a place, as a query delivers it, and its mapping to and from plain values and beans.
 */
package com.google.firebase.database

import java.util.TreeMap

class DataSnapshot internal constructor(
        val ref: DatabaseReference,
        val value: Any?,
        private val ordered: List<DataSnapshot>? = null) {

    val key: String?
        get() = ref.key

    /** The children in query order; by key when the data was not queried. */
    val children: Iterable<DataSnapshot>
        get() = ordered ?: (value as? Map<*, *>)?.map { (key, child) -> DataSnapshot(ref.child(key as String), child) }.orEmpty()

    fun exists() = value != null

    fun hasChildren() = value is Map<*, *>

    fun child(path: String) = DataSnapshot(ref.child(path), FirebaseDatabase.split(path).fold(value) { node, key -> (node as? Map<*, *>)?.get(key) })

    fun <T : Any> getValue(valueType: Class<T>): T? = Mapper.fromTree(value, valueType)
}

internal object Mapper {
    /** Plain values, maps, lists and beans as stored: numbers as Long or Double, no nulls, no empty maps. */
    fun toTree(value: Any?): Any? = when (value) {
        null, is String, is Boolean -> value
        is Double, is Float -> (value as Number).toDouble().let { if (it == Math.rint(it) && Math.abs(it) < 1e15) it.toLong() else it }
        is Number -> value.toLong()
        is Map<*, *> -> value.entries.mapNotNull { (key, child) -> toTree(child)?.let { key.toString() to it } }
                .toMap(TreeMap()).ifEmpty { null }
        is List<*> -> toTree(value.withIndex().associate { (index, child) -> index.toString() to child })
        else -> toTree(value.javaClass.methods
                .filter { it.name.startsWith("get") && it.parameterCount == 0 && it.declaringClass != Any::class.java }
                .map { property(it.name) to it }
                .filter { (name, _) -> !excluded(value.javaClass, name) }
                .associate { (name, getter) -> name to getter.invoke(value) })
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> fromTree(value: Any?, valueType: Class<T>): T? {
        if (value == null) return null
        val type = valueType.kotlin.javaObjectType
        return type.cast(when (type) {
            Double::class.javaObjectType -> (value as Number).toDouble()
            Int::class.javaObjectType -> (value as Number).toInt()
            Long::class.javaObjectType -> (value as Number).toLong()
            else -> if (type.isInstance(value)) value else toBean(value as Map<*, *>, type)
        }) as T
    }

    /** Keys with no setter, or whose field is marked @Exclude, are left out. */
    private fun <T : Any> toBean(map: Map<*, *>, type: Class<T>): T {
        val bean = type.getDeclaredConstructor().newInstance()
        for (setter in type.methods.filter { it.name.startsWith("set") && it.parameterCount == 1 }) {
            val name = property(setter.name)
            if (map.containsKey(name) && !excluded(type, name))
                setter.invoke(bean, fromTree(map[name], setter.parameterTypes[0]))
        }
        return bean
    }

    private fun property(accessor: String) = accessor.substring(3).replaceFirstChar { it.lowercase() }

    private fun excluded(type: Class<*>, name: String) =
            type.declaredFields.any { it.name == name && it.isAnnotationPresent(Exclude::class.java) }
}
