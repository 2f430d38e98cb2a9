// Stand-in for One Tap's request classes (see SignInClient.kt).
package com.google.android.gms.auth.api.identity

class BeginSignInRequest private constructor(val googleIdTokenRequestOptions: GoogleIdTokenRequestOptions) {
    class Builder internal constructor() {
        private var options = GoogleIdTokenRequestOptions.builder().build()

        fun setGoogleIdTokenRequestOptions(options: GoogleIdTokenRequestOptions) = apply { this.options = options }

        fun build() = BeginSignInRequest(options)
    }

    class GoogleIdTokenRequestOptions private constructor(
        val serverClientId: String?,
        val filterByAuthorizedAccounts: Boolean
    ) {
        class Builder internal constructor() {
            private var serverClientId: String? = null
            private var filterByAuthorizedAccounts = true

            /**
             * This stub ignores the flag; in Play services these options apply only when supported
             * is true.
             */
            fun setSupported(supported: Boolean) = this

            fun setServerClientId(serverClientId: String) = apply { this.serverClientId = serverClientId }

            fun setFilterByAuthorizedAccounts(filter: Boolean) = apply { filterByAuthorizedAccounts = filter }

            fun build() = GoogleIdTokenRequestOptions(serverClientId, filterByAuthorizedAccounts)
        }

        companion object {
            @JvmStatic
            fun builder() = Builder()
        }
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
