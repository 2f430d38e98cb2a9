// Stand-in for Firebase Cloud Firestore, which no registry serves: one in-memory store for the
// process, with only the members this app calls. Snapshot listeners run on the main thread.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper

class FirebaseFirestore private constructor() {
    /**
     * Data is held only in memory and is lost with the process, where Firestore keeps it on its
     * servers.
     */
    private val collections = HashMap<String, LinkedHashMap<String, MutableMap<String, Any?>>>()
    private val listeners = ArrayList<() -> Unit>()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    internal fun documents(path: String): Map<String, Map<String, Any?>> = collections[path].orEmpty()

    /** Merges [data] into the document: fields absent from the map keep their values. */
    internal fun merge(path: String, id: String, data: Map<String, Any?>) {
        val document = collections.getOrPut(path) { LinkedHashMap() }.getOrPut(id) { HashMap() }
        for ((field, value) in data) {
            document[field] = if (value is FieldValue) value.resolve(document[field]) else value
        }
        listeners.forEach { onMain(it) }
    }

    internal fun listen(check: () -> Unit): ListenerRegistration {
        var live = true
        val guarded = { if (live) check() }
        listeners += guarded
        onMain(guarded)
        return ListenerRegistration { live = false; listeners -= guarded }
    }

    private fun onMain(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance() = instance
    }
}
