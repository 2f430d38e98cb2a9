// Stand-in for Firestore's DocumentReference and SetOptions (see FirebaseFirestore.kt).
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DocumentReference internal constructor(
    private val firestore: FirebaseFirestore,
    private val path: String,
    private val id: String
) {
    /** Only SetOptions.merge() exists here, so every write merges. */
    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void> {
        firestore.merge(path, id, data)
        // The task is already complete, where Firestore completes it once the server takes the
        // write.
        return Tasks.forResult(null)
    }
}

class SetOptions private constructor() {
    companion object {
        @JvmStatic
        fun merge() = SetOptions()
    }
}
