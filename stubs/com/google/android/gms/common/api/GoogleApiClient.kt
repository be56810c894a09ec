/*
 * Plain stand-in for the Google Play services API client (a sign-in service's client, not rebuilt
 * here): it connects to nothing.
 */
package com.google.android.gms.common.api

import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.auth.api.signin.GoogleSignInOptions

class GoogleApiClient private constructor() {
    class Builder(context: Context) {
        fun enableAutoManage(activity: FragmentActivity, listener: Any?) = this
        fun addApi(api: Any, options: GoogleSignInOptions) = this
        fun build() = GoogleApiClient()
    }
}
