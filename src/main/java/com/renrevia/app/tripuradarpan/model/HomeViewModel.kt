package com.renrevia.app.tripuradarpan.model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration

class HomeViewModel : ViewModel() {
    val paperListData = MutableLiveData<NewsPaperList>()

    private val db: FirebaseFirestore = Firebase.firestore
    private var registration: ListenerRegistration? = null

    fun readTodaysPaper(paperName: String,paperDate:String) {
        val query = db.collection("paperData")
            .whereEqualTo("paperName", paperName)
            .whereEqualTo("paperDate", paperDate)
            .limit(1)
        // The listener keeps firing on every matching change, so paperListData updates for as long
        // as the query is live. Only the latest query stays live, so an earlier date's changes no
        // longer replace the paper. On error the last value is left as it was.
        registration?.remove()
        registration = query.addSnapshotListener { snapshot, e ->
            if (e != null) {
                return@addSnapshotListener
            }

            if (snapshot != null && !snapshot.isEmpty) {
                // With limit(1) this loop sets at most one paper per snapshot.
                for (document in snapshot) {
                    val todaysPaper = document.toObject(NewsPaperList::class.java)
                    setPaper(todaysPaper)
                }
            } else {
                // A missing or empty result posts null so observers can tell there is no paper.
                setPaper(null)
            }
        }
    }

    override fun onCleared() {
        registration?.remove()
    }

    fun setPaper(newData: NewsPaperList?) {
        paperListData.value = newData
    }
}
