// Stand-in for Firebase Authentication, which no registry serves: signs in the user that a Google
// ID token names, with only the members this app calls. The token is a JWT whose payload carries
// the claims sub, email, name and picture; a token that can't be read is refused.
package com.google.firebase.auth

import android.net.Uri
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject

class FirebaseAuth private constructor() {
    private val knownUids = HashSet<String>()

    var currentUser: FirebaseUser? = null
        private set

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val claims = try {
            // The token's signature and audience are not checked here, where Firebase verifies the
            // token on its servers.
            val payload = credential.idToken!!.split('.')[1]
            JSONObject(String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)))
        } catch (e: Exception) {
            return Tasks.forException(FirebaseAuthException("The ID token can't be read"))
        }
        val uid = claims.optString("sub")
        if (uid.isEmpty()) return Tasks.forException(FirebaseAuthException("The ID token names no user"))
        val user = FirebaseUser(
            uid,
            claims.optString("name", null),
            claims.optString("email", null),
            claims.optString("picture", null)?.let { Uri.parse(it) }
        )
        currentUser = user
        // knownUids lives only in memory, so a uid is new on its first sign-in in each process.
        return Tasks.forResult(AuthResult(AdditionalUserInfo(knownUids.add(uid))))
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}

class FirebaseUser internal constructor(
    val uid: String,
    val displayName: String?,
    val email: String?,
    val photoUrl: Uri?
)

class AuthResult internal constructor(val additionalUserInfo: AdditionalUserInfo?)

class AdditionalUserInfo internal constructor(val isNewUser: Boolean)

class AuthCredential internal constructor(internal val idToken: String?)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?) = AuthCredential(idToken)
}

class FirebaseAuthException(message: String) : Exception(message)
