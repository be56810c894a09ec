/*
 * Plain stand-in for Google Sign-In's button (a sign-in service, not rebuilt here): a button that
 * shows the word "Sign in".
 */
package com.google.android.gms.common

import android.content.Context
import android.util.AttributeSet
import android.widget.Button

class SignInButton(context: Context, attrs: AttributeSet?) : Button(context, attrs) {
    init {
        text = "Sign in"
    }
}
