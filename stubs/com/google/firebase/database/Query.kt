/*
 * Part of the working Firebase Realtime Database replacement (see FirebaseDatabase.kt): queries
 * ordered, ranged and limited as Firebase orders them, and the listeners registered on them.
 */
package com.google.firebase.database

import java.util.TreeMap

/**
 * Each call returns a new query carrying its order, range and limit; snapshot() applies them to
 * the tree as it is when read, and every registration keeps its query so it can rebuild the result
 * after each write.
 */
open class Query internal constructor(
        internal val database: FirebaseDatabase,
        internal val path: List<String>,
        private val order: ((DataSnapshot) -> Any?)? = null,
        private val start: Double? = null,
        private val end: Double? = null,
        private val limit: Int? = null) {

    /**
     * A second ordering call here simply replaces the first, whereas the Firebase client throws
     * when orderBy calls are combined.
     */
    fun orderByChild(path: String) = Query(database, this.path, { it.child(path).value }, start, end, limit)

    fun orderByValue() = Query(database, path, { it.value }, start, end, limit)

    fun startAt(value: Double) = Query(database, path, order, value, end, limit)

    fun endAt(value: Double) = Query(database, path, order, start, value, limit)

    fun limitToLast(limit: Int) = Query(database, path, order, start, end, limit)

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        register(Registration(this, listener, null, false))
        return listener
    }

    fun addListenerForSingleValueEvent(listener: ValueEventListener) = register(Registration(this, listener, null, true))

    fun addChildEventListener(listener: ChildEventListener): ChildEventListener {
        register(Registration(this, null, listener, false))
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) {
        database.registrations.removeAll { it.query.path == path && it.valueListener === listener }
    }

    fun removeEventListener(listener: ChildEventListener) {
        database.registrations.removeAll { it.query.path == path && it.childListener === listener }
    }

    private fun register(registration: Registration) {
        database.registrations.add(registration)
        database.post(registration)
    }

    internal fun snapshot(): DataSnapshot {
        val whole = DataSnapshot(DatabaseReference(database, path), database.read(path))
        if (order == null && start == null && end == null && limit == null) return whole
        val sortValue = { snapshot: DataSnapshot -> order?.invoke(snapshot) }
        // Ties fall back to plain string order of the keys, unlike Firebase, which puts keys that
        // parse as integers first and in numeric order.
        var children = whole.children.sortedWith { a, b ->
            compareNodes(sortValue(a), sortValue(b)).takeIf { it != 0 } ?: a.key!!.compareTo(b.key!!)
        }
        if (start != null) children = children.filter { compareNodes(sortValue(it), start) >= 0 }
        if (end != null) children = children.filter { compareNodes(sortValue(it), end) <= 0 }
        if (limit != null) children = children.takeLast(limit)
        return DataSnapshot(whole.ref, children.associateTo(TreeMap()) { it.key!! to it.value!! }.ifEmpty { null }, children)
    }

    private companion object {
        /** Firebase's order: null, false, true, numbers, strings, then objects. */
        fun rank(value: Any?) = when (value) {
            null -> 0
            false -> 1
            true -> 2
            is Number -> 3
            is String -> 4
            else -> 5
        }

        fun compareNodes(a: Any?, b: Any?): Int {
            val byRank = rank(a).compareTo(rank(b))
            return when {
                byRank != 0 -> byRank
                a is Number -> a.toDouble().compareTo((b as Number).toDouble())
                a is String -> a.compareTo(b as String)
                else -> 0
            }
        }
    }
}

/**
 * One listener on one query. A value listener hears the query's data whenever it has changed; a
 * child listener hears the adds, changes, removals and moves that turn the children it last saw
 * into the current ones, each with the key of the child before it.
 */
internal class Registration(
        val query: Query,
        val valueListener: ValueEventListener?,
        val childListener: ChildEventListener?,
        private val once: Boolean) {
    private var last: DataSnapshot? = null

    fun deliver() {
        val snapshot = query.snapshot()
        val before = last
        if (before != null && before.value == snapshot.value) return
        last = snapshot
        if (once) query.database.registrations.remove(this)
        valueListener?.onDataChange(snapshot)
        val listener = childListener ?: return

        val now = snapshot.children.toList()
        val old = before?.children?.associateBy { it.key } ?: emptyMap()
        val keys = old.keys.toMutableList()
        for (gone in old.values.filter { child -> now.none { it.key == child.key } }) {
            keys.remove(gone.key)
            listener.onChildRemoved(gone)
        }
        now.forEachIndexed { index, child ->
            val previous = if (index == 0) null else now[index - 1].key
            val at = keys.indexOf(child.key)
            if (at < 0) {
                keys.add(index, child.key)
                listener.onChildAdded(child, previous)
                return@forEachIndexed
            }
            if (old[child.key]!!.value != child.value) listener.onChildChanged(child, previous)
            if (at != index) {
                keys.add(index, keys.removeAt(at))
                listener.onChildMoved(child, previous)
            }
        }
    }
}
