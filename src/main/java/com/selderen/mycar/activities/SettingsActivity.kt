/*
 * Signs the user in to Firebase with a Google account and signs them out, on the settings screen.
 * The sign-in button clears the Firebase session and starts the Google sign-in flow.
 * onActivityResult turns the returned ID token into a Firebase credential and reports the outcome
 * in a toast. Which layout is visible is set only by onAuthStateChanged, a listener registered
 * from onStart to onStop, so the screen follows whatever the auth state becomes.
 * googleSignInOptions must be built before googleApiClient, which uses it.
 */
package com.selderen.mycar.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.GoogleApiClient
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.selderen.mycar.ActivityBase
import com.selderen.mycar.R
import com.selderen.mycar.tools.Constants
import kotlinx.android.synthetic.main.activity_settings.*

class SettingsActivity : ActivityBase(), FirebaseAuth.AuthStateListener {
    private lateinit var googleSignInOptions: GoogleSignInOptions
    private lateinit var googleApiClient: GoogleApiClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The ID token requested here is what GoogleAuthProvider.getCredential later needs.
        googleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build()
        // enableAutoManage ties the client's connection to this activity's lifecycle. Null means
        // no connection-failure listener is set.
        googleApiClient = GoogleApiClient.Builder(this)
                .enableAutoManage(this, null)
                .addApi(Auth.GOOGLE_SIGN_IN_API, googleSignInOptions)
                .build()

        btnSignIn.setOnClickListener({
            // Clears any existing Firebase session before a new account signs in.
            signOut()
            startActivityForResult(
                    Auth.GoogleSignInApi.getSignInIntent(googleApiClient),
                    Constants.ACTIVITY_GOOGLE_SIGN_IN
            )
        })

        btnSignOut.setOnClickListener({
            firebaseAuth.signOut()
            // Signs out of the Google client as well as Firebase, so the Google session does not
            // stay active.
            Auth.GoogleSignInApi.signOut(googleApiClient)
        })
    }

    private fun signOut() {
        firebaseAuth.signOut()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Results for any other request code are ignored.
        if (requestCode == Constants.ACTIVITY_GOOGLE_SIGN_IN) {
            val googleSignInResult =
                    Auth.GoogleSignInApi
                            .getSignInResultFromIntent(data)


            // A failed or cancelled Google sign-in shows nothing.
            if (googleSignInResult.isSuccess) {
                val account = googleSignInResult.signInAccount

                val credential = GoogleAuthProvider.getCredential(account?.idToken, null)
                firebaseAuth.signInWithCredential(credential).addOnCompleteListener({ task ->
                    var statusMessage: String?
                    try {
                        // Success shows the welcome text; failure shows the exception's message. A
                        // null message, or any exception thrown while building the text, falls
                        // back to unknown_error.
                        statusMessage =
                                if (task.isSuccessful)
                                    getString(R.string.welcome)
                                else
                                    task.exception!!.message

                        if (statusMessage == null) {
                            statusMessage = getString(R.string.unknown_error)
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()

                        statusMessage = getString(R.string.unknown_error)
                    }

                    if (statusMessage != null) {
                        Toast.makeText(
                                this@SettingsActivity,
                                statusMessage,
                                Toast.LENGTH_LONG
                        ).show()
                    }
                })
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return false
    }

    override fun onStart() {
        super.onStart()
        // An auth state listener also fires once on registration, so the layout matches the
        // current state each time the screen starts.
        firebaseAuth.addAuthStateListener(this)
    }

    override fun onStop() {
        super.onStop()
        firebaseAuth.removeAuthStateListener(this)
    }

    // When signed out, the email and name fields are set to blank text.
    override fun onAuthStateChanged(auth: FirebaseAuth) {
        if (auth.currentUser == null) {
            layLoggedOut.visibility = View.VISIBLE
            layLoggedIn.visibility = View.GONE
        } else {
            layLoggedOut.visibility = View.GONE
            layLoggedIn.visibility = View.VISIBLE
        }

        txtEmail.text = auth.currentUser?.email ?: ""
        txtName.text = auth.currentUser?.displayName ?: ""
    }
}
