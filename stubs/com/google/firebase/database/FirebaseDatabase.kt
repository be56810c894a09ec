/*
 * Working replacement for the Firebase Realtime Database (a server that is not served here): one
 * in-memory JSON tree for the life of the process, seeded from car_makes.txt. Writes replace the
 * maps along their path, so snapshots handed out keep the data they were taken with. Listeners are
 * told on the main thread, as the real client tells them.
 */
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.TreeMap

class FirebaseDatabase private constructor() {
    private var root: Any? = null
    private var pushCount = 0
    internal val registrations = ArrayList<Registration>()

    fun getReference(path: String) = DatabaseReference(this, split(path))

    internal fun read(path: List<String>) = path.fold(root) { node, key -> (node as? Map<*, *>)?.get(key) }

    internal fun pushKey() = "-%013d%06d".format(System.currentTimeMillis(), ++pushCount)

    internal fun write(updates: Map<List<String>, Any?>): Task<Void> {
        for ((path, value) in updates) root = put(root, path, Mapper.toTree(value))
        registrations.forEach(::post)
        return Tasks.forResult(null)
    }

    @Suppress("UNCHECKED_CAST")
    private fun put(node: Any?, path: List<String>, value: Any?): Any? {
        if (path.isEmpty()) return value
        val map = TreeMap(node as? Map<String, Any> ?: emptyMap())
        val child = put(map[path[0]], path.drop(1), value)
        if (child == null) map.remove(path[0]) else map[path[0]] = child
        return map.ifEmpty { null }
    }

    internal fun post(registration: Registration) {
        Handler(Looper.getMainLooper()).post { if (registration in registrations) registration.deliver() }
    }

    companion object {
        private val shared by lazy {
            FirebaseDatabase().apply {
                val makes = javaClass.getResourceAsStream("/car_makes.txt")!!.bufferedReader().readLines()
                write(mapOf(listOf("car_makes") to makes.filter { it.isNotBlank() }))
            }
        }

        fun getInstance() = shared

        internal fun split(path: String) = path.split('/').filter { it.isNotEmpty() }
    }
}
