/*
 * Plain stand-in for Google Sign-In (a sign-in service, not rebuilt here). The account chooser is
 * the host's part: the sign-in intent names it, and the intent it returns carries the chosen
 * account as the extras "id", "email" and "displayName". The account's ID token carries those
 * claims ("sub", "email", "name") as JSON; an account whose id is null has no ID token.
 */
package com.google.android.gms.auth.api.signin

import android.content.Intent
import com.google.android.gms.common.api.GoogleApiClient
import org.json.JSONObject

class GoogleSignInOptions private constructor() {
    class Builder(options: GoogleSignInOptions) {
        fun requestIdToken(serverClientId: String) = this
        fun requestEmail() = this
        fun build() = GoogleSignInOptions()
    }

    companion object {
        val DEFAULT_SIGN_IN = GoogleSignInOptions()
    }
}

class GoogleSignInAccount internal constructor(val idToken: String?)

class GoogleSignInResult internal constructor(val signInAccount: GoogleSignInAccount?) {
    val isSuccess: Boolean
        get() = signInAccount != null
}

class GoogleSignInApi internal constructor() {
    fun getSignInIntent(client: GoogleApiClient) = Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")

    fun signOut(client: GoogleApiClient) {}

    fun getSignInResultFromIntent(data: Intent?): GoogleSignInResult {
        if (data?.hasExtra("id") != true) return GoogleSignInResult(null)
        val token = data.getStringExtra("id")?.let {
            JSONObject().put("sub", it).put("email", data.getStringExtra("email"))
                    .put("name", data.getStringExtra("displayName")).toString()
        }
        return GoogleSignInResult(GoogleSignInAccount(token))
    }
}
