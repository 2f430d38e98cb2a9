// Stand-in for Google One Tap sign-in (play-services-auth), which needs Google Play services on the
// device. The picker is the system's account chooser over the device's Google accounts; the Google
// ID token of the account picked is the one its authenticator holds for the audience
// "audience:server:client_id:<server client id>", as GoogleAuthUtil asked for it.
package com.google.android.gms.auth.api.identity

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object Identity {
    @JvmStatic
    fun getSignInClient(activity: Activity) = SignInClient(activity)
}

class SignInClient internal constructor(private val activity: Activity) {
    private var serverClientId: String? = null

    /**
     * With filterByAuthorizedAccounts, only accounts that signed in here before are offered. Fails
     * when there is no account to offer.
     */
    fun beginSignIn(request: BeginSignInRequest): Task<BeginSignInResult> {
        val options = request.googleIdTokenRequestOptions
        serverClientId = options.serverClientId
        val accounts = AccountManager.get(activity).getAccountsByType(GOOGLE)
            .filter { !options.filterByAuthorizedAccounts || it.name in authorized }
        if (accounts.isEmpty()) {
            return Tasks.forException(ApiException(Status(CommonStatusCodes.CANCELED, "No account to offer")))
        }
        val picker = AccountManager.newChooseAccountIntent(
            null, if (options.filterByAuthorizedAccounts) ArrayList(accounts) else null,
            arrayOf(GOOGLE), null, null, null, null
        )
        return Tasks.forResult(BeginSignInResult(PendingIntent.getActivity(activity, 0, picker, PendingIntent.FLAG_IMMUTABLE)))
    }

    /** Throws ApiException when the picker returned no account, as when it is dismissed. */
    fun getSignInCredentialFromIntent(data: Intent?): SignInCredential {
        val name = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
            ?: throw ApiException(Status(CommonStatusCodes.CANCELED, "No account picked"))
        // peekAuthToken returns only a token the authenticator already holds and never fetches
        // one, so googleIdToken may be null.
        val token = AccountManager.get(activity)
            .peekAuthToken(Account(name, GOOGLE), "audience:server:client_id:$serverClientId")
        if (token != null) authorized += name
        return SignInCredential(token)
    }

    fun signOut(): Task<Void> = Tasks.forResult(null)

    private companion object {
        const val GOOGLE = "com.google"
        // This set is held only in memory, so it is empty after each restart; One Tap remembers
        // authorized accounts across restarts.
        val authorized = HashSet<String>()
    }
}

class BeginSignInResult internal constructor(val pendingIntent: PendingIntent)

class SignInCredential internal constructor(val googleIdToken: String?)
