// Stand-in for Firestore's FieldValue (see FirebaseFirestore.kt): resolved when the write lands.
package com.google.firebase.firestore

import java.util.Date

abstract class FieldValue private constructor() {
    internal abstract fun resolve(old: Any?): Any?

    companion object {
        @JvmStatic
        fun serverTimestamp(): FieldValue = object : FieldValue() {
            // This is the device clock at write time, where Firestore uses the server's time.
            override fun resolve(old: Any?) = Date()
        }

        /** Adds only the elements that the stored array lacks. */
        @JvmStatic
        fun arrayUnion(vararg elements: Any): FieldValue = object : FieldValue() {
            override fun resolve(old: Any?): Any {
                val list = (old as? List<*>).orEmpty()
                return list + elements.filter { it !in list }
            }
        }
    }
}
