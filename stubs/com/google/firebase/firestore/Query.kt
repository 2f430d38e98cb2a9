// Stand-in for Firestore's Query (see FirebaseFirestore.kt): equality filters and a limit,
// evaluated against the in-memory store.
package com.google.firebase.firestore

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val path: String,
    private val filters: List<Pair<String, Any?>> = emptyList(),
    private val limit: Long = Long.MAX_VALUE
) {
    fun whereEqualTo(field: String, value: Any?) = Query(firestore, path, filters + (field to value), limit)

    fun limit(limit: Long) = Query(firestore, path, filters, limit)

    /**
     * Results keep insertion order, where Firestore orders them by document ID by default.
     */
    private fun run() = firestore.documents(path)
        .filter { (_, data) -> filters.all { (field, value) -> data[field] == value } }
        .map { (id, data) -> QueryDocumentSnapshot(id, HashMap(data)) }
        .take(minOf(limit, Int.MAX_VALUE.toLong()).toInt())

    /** Delivers the result at once, then again after each write that changes it. */
    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration {
        var last: List<QueryDocumentSnapshot>? = null
        return firestore.listen {
            val documents = run()
            if (documents != last) {
                last = documents
                listener.onEvent(QuerySnapshot(documents), null)
            }
        }
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) :
    Query(firestore, path) {
    fun document(documentPath: String) = DocumentReference(firestore, path, documentPath)
}

/** Stops the listener; a delivery already queued is dropped too. */
fun interface ListenerRegistration {
    fun remove()
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

class FirebaseFirestoreException(message: String) : Exception(message)
