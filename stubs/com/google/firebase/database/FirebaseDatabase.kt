/*
 * Stand-in (stubs/) for the remote database, whose server can't be had here: one in-memory
 * database for the process, a tree of values by path. A listener gets the current value when it
 * is added, then again after each change under its path, on the main thread. Numbers are kept as
 * Long (and Double), as the remote database gives them back. It starts empty.
 */
package com.google.firebase.database

import android.os.Handler
import android.os.Looper

class FirebaseDatabase private constructor() {
    private val root = HashMap<String, Any?>()
    private val listeners = ArrayList<Pair<String, ValueEventListener>>()

    fun getReference(path: String) = DatabaseReference(this, path.trim('/'))

    internal fun addListener(path: String, listener: ValueEventListener) {
        listeners.add(path to listener)
        deliver(path, listener)
    }

    internal fun update(path: String, values: Map<String, Any?>) {
        var node: MutableMap<String, Any?> = root
        for (key in segments(path)) {
            @Suppress("UNCHECKED_CAST")
            node = (node[key] as? MutableMap<String, Any?>) ?: HashMap<String, Any?>().also { node[key] = it }
        }
        for ((key, value) in values) {
            if (value == null) node.remove(key) else node[key] = stored(value)
        }
        // A change at a path changes the value of the path itself, its parents and its children
        for ((listened, listener) in listeners.toList()) {
            if ("$listened/".startsWith("$path/") || "$path/".startsWith("$listened/")) {
                deliver(listened, listener)
            }
        }
    }

    private fun deliver(path: String, listener: ValueEventListener) {
        val value = segments(path).fold(root as Any?) { node, key -> (node as? Map<*, *>)?.get(key) }
        val snapshot = DataSnapshot(path.substringAfterLast('/').ifEmpty { null }, stored(value))
        Handler(Looper.getMainLooper()).post { listener.onDataChange(snapshot) }
    }

    private fun segments(path: String) = path.split('/').filter { it.isNotEmpty() }

    /** A copy as the database keeps it: whole numbers as Long, others as Double. */
    private fun stored(value: Any?): Any? = when (value) {
        is Int, is Short, is Byte -> (value as Number).toLong()
        is Float -> value.toDouble()
        is Map<*, *> -> value.entries.associateTo(HashMap<String, Any?>()) { it.key.toString() to stored(it.value) }
        else -> value
    }

    companion object {
        private val shared by lazy { FirebaseDatabase() }

        @JvmStatic
        fun getInstance() = shared
    }
}

class DatabaseReference internal constructor(private val database: FirebaseDatabase, private val path: String) {
    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        database.addListener(path, listener)
        return listener
    }

    fun updateChildren(values: Map<String, Any?>) = database.update(path, values)
}

class DataSnapshot internal constructor(val key: String?, val value: Any?) {
    val children: Iterable<DataSnapshot>
        get() = (value as? Map<*, *>)?.map { DataSnapshot(it.key.toString(), it.value) } ?: emptyList()

    fun hasChildren() = (value as? Map<*, *>)?.isNotEmpty() == true

    override fun toString() = "DataSnapshot { key = $key, value = $value }"
}

interface ValueEventListener {
    fun onDataChange(dataSnapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

class DatabaseError(private val message: String) {
    fun toException() = RuntimeException(message)
}
