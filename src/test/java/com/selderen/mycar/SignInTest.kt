/*
 * Covers signing in and out from the main and settings screens, the cases where sign-in yields no
 * user, and screens that close without a user. signIn answers the account chooser with extras
 * whose id, email and display name become the signed-in user, so a chosen name and email can be
 * checked on screen.
 */
package com.selderen.mycar

import android.view.View
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.selderen.mycar.activities.CarActivity
import com.selderen.mycar.activities.CarViewActivity
import com.selderen.mycar.activities.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class SignInTest : RobolectricTest() {
    @Test
    fun signInFromMainShowsCarsAndWritesUserNode() {
        val main = signedInMain()

        assertEquals(main.getString(R.string.welcome), ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.layoutMain).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.layoutSignIn).visibility)
        assertTrue(main.findViewById<View>(R.id.btnNewCar).isEnabled)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.txtNoCars).visibility)
        // An empty path reads the user's own node, where sign-in records the login, the app id and
        // the version.
        val user = stored("")
        assertTrue(user.child("lastLoggedIn").exists())
        assertEquals("Android com.selderen.mycar", user.child("appId").value)
        assertEquals("1.11", user.child("appVersion").value)
    }

    @Test
    fun settingsSignsInAndOut() {
        val main = start(MainActivity::class.java)
        shadowOf(main).clickMenuItem(R.id.action_settings)
        val settings = next(main, SettingsActivity::class.java)

        signIn(settings, account(email = "sam@example.com", name = "Sam Smith"))
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.layLoggedIn).visibility)
        assertEquals(View.GONE, settings.findViewById<View>(R.id.layLoggedOut).visibility)
        assertEquals("Sam Smith", settings.findViewById<TextView>(R.id.txtName).text.toString())
        assertEquals("sam@example.com", settings.findViewById<TextView>(R.id.txtEmail).text.toString())

        settings.findViewById<View>(R.id.btnSignOut).performClick()
        // Checked with no idle in between, so sign-out must clear the user at once.
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.layLoggedOut).visibility)
        assertEquals(View.GONE, settings.findViewById<View>(R.id.layLoggedIn).visibility)
    }

    @Test
    fun cancelledOrRefusedSignInStaysSignedOut() {
        val main = start(MainActivity::class.java)
        // A null account comes back as a cancelled result with no data, which yields no account
        // and no user.
        signIn(main, null)
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.layoutSignIn).visibility)

        // An account with a null id still carries the id extra, so an account is returned but its
        // ID token is null. The credential is then refused, and this message is shown as a toast.
        signIn(main, account(id = null))
        assertEquals("The credential has no ID token.", ShadowToast.getTextOfLatestToast())
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.layoutSignIn).visibility)
    }

    @Test
    fun screensThatNeedAUserCloseWhenSignedOut() {
        // Started with no intent while signed out, both screens must finish at once.
        assertTrue(start(CarActivity::class.java).isFinishing)
        assertTrue(start(CarViewActivity::class.java).isFinishing)
    }
}
