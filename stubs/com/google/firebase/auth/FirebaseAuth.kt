/*
 * Plain stand-in for Firebase Auth (a sign-in service, not rebuilt here): one instance per process
 * that holds the signed-in user. A Google credential signs in the account whose claims its ID
 * token carries (see the Google Sign-In stand-in); a credential with no token fails.
 */
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject

class FirebaseAuth private constructor() {
    interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private val listeners = ArrayList<AuthStateListener>()

    var currentUser: FirebaseUser? = null
        private set

    /** The listener is called once now, then on every sign-in and sign-out. */
    fun addAuthStateListener(listener: AuthStateListener) {
        listeners.add(listener)
        listener.onAuthStateChanged(this)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners.remove(listener)
    }

    fun signOut() = setUser(null)

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val token = credential.idToken
                ?: return Tasks.forException(IllegalArgumentException("The credential has no ID token."))
        val claims = JSONObject(token)
        setUser(FirebaseUser(claims.getString("sub"), claims.optString("email"), claims.optString("name")))
        return Tasks.forResult(AuthResult())
    }

    private fun setUser(user: FirebaseUser?) {
        currentUser = user
        for (listener in ArrayList(listeners)) listener.onAuthStateChanged(this)
    }

    companion object {
        private val instance = FirebaseAuth()

        fun getInstance() = instance
    }
}

class FirebaseUser internal constructor(val uid: String, val email: String?, val displayName: String?)

class AuthResult internal constructor()

class AuthCredential internal constructor(internal val idToken: String?)

object GoogleAuthProvider {
    fun getCredential(idToken: String?, accessToken: String?) = AuthCredential(idToken)
}
