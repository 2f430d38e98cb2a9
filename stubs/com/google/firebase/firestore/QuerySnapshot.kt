// Stand-in for Firestore's QuerySnapshot and QueryDocumentSnapshot (see FirebaseFirestore.kt).
package com.google.firebase.firestore

import java.lang.reflect.Modifier

class QuerySnapshot internal constructor(private val documents: List<QueryDocumentSnapshot>) :
    Iterable<QueryDocumentSnapshot> {
    val isEmpty get() = documents.isEmpty()

    override fun iterator() = documents.iterator()
}

data class QueryDocumentSnapshot internal constructor(private val id: String, private val data: Map<String, Any?>) {
    /** Fills a class that has a no-argument constructor, field by field; numbers fit Int fields. */
    fun <T> toObject(valueType: Class<T>): T {
        val value = valueType.getDeclaredConstructor().newInstance()
        for (field in valueType.declaredFields) {
            // Fields are set directly and setters are skipped, where Firestore's mapper uses
            // setters when they exist.
            if (Modifier.isStatic(field.modifiers) || field.name !in data) continue
            val stored = data[field.name]
            field.isAccessible = true
            field.set(value, when {
                stored is Number && field.type in listOf(Int::class.java, Int::class.javaObjectType) -> stored.toInt()
                stored is List<*> -> ArrayList(stored)
                else -> stored
            })
        }
        return value
    }
}
