/*
 * Plain stand-in for Google Sign-In's entry point (a sign-in service, not rebuilt here).
 */
package com.google.android.gms.auth.api

import com.google.android.gms.auth.api.signin.GoogleSignInApi

object Auth {
    val GOOGLE_SIGN_IN_API = Any()
    val GoogleSignInApi = GoogleSignInApi()
}
