/*
 * Part of the working Firebase Realtime Database replacement (see FirebaseDatabase.kt): a place in
 * the tree, and the writes made there.
 */
package com.google.firebase.database

import com.google.android.gms.tasks.Task

class DatabaseReference internal constructor(database: FirebaseDatabase, path: List<String>) : Query(database, path) {
    val key: String?
        get() = path.lastOrNull()

    fun child(path: String) = DatabaseReference(database, this.path + FirebaseDatabase.split(path))

    /** A child with a new unique key that sorts after the keys pushed before it. */
    fun push() = child(database.pushKey())

    /** Stores a map, a bean or a plain value here; null removes the node. */
    fun setValue(value: Any?): Task<Void> = database.write(mapOf(path to value))

    /** Writes only the named children, each key a relative path. */
    fun updateChildren(update: Map<String, Any?>): Task<Void> =
            database.write(update.entries.associate { (key, value) -> path + FirebaseDatabase.split(key) to value })

    fun removeValue() = setValue(null)
}
