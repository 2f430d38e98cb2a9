// Stand-in for Firebase Cloud Messaging, which needs Google's servers: one token for the install
// and a record of the topics subscribed, with only the members this app calls.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    /**
     * A new token is made on every process start, where FCM keeps one token per install until it
     * is refreshed.
     */
    private val installToken = UUID.randomUUID().toString()

    val subscribedTopics = LinkedHashSet<String>()

    val token: Task<String>
        get() = Tasks.forResult(installToken)

    fun subscribeToTopic(topic: String): Task<Void> {
        subscribedTopics += topic
        return Tasks.forResult(null)
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}
