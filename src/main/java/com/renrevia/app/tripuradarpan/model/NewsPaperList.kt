/*
 * Firestore document fields for one newspaper issue; every field defaults to null.
 */
package com.renrevia.app.tripuradarpan.model

import java.util.ArrayList

data class NewsPaperList(
    val fileType: String? = null,
    val pages: ArrayList<String>? = null,
    val publishedAt: String? = null,
    val paperDate: String? = null,
    val totalPages: Int? = null
)
