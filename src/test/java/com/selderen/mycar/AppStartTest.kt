/*
 * Checks two entry points with no signed-in user. The main screen shows its sign-in layout with
 * adding cars disabled, and its settings item opens the settings screen in its signed-out state. A
 * delivered messaging intent posts a notification that carries the intent's title and body.
 */
package com.selderen.mycar

import android.app.NotificationManager
import android.content.Intent
import android.view.View
import com.selderen.mycar.activities.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class AppStartTest : RobolectricTest() {
    @Test
    fun signedOutMainShowsSignInAndMenuOpensSettings() {
        val main = start(MainActivity::class.java)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.layoutSignIn).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.layoutMain).visibility)
        assertFalse(main.findViewById<View>(R.id.btnNewCar).isEnabled)

        // next checks that the intent the main screen sent names SettingsActivity before it starts
        // that screen.
        shadowOf(main).clickMenuItem(R.id.action_settings)
        val settings = next(main, SettingsActivity::class.java)
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.layLoggedOut).visibility)
    }

    @Test
    fun receivedMessageShowsItsNotification() {
        val message = Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("gcm.notification.title", "Service due")
                .putExtra("gcm.notification.body", "Oil change in 500 km")
        Robolectric.buildService(NotificationService::class.java, message).create().startCommand(0, 1)

        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        // single() fails unless exactly one notification was posted, so both a missing post and a
        // duplicate one break the test.
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("Service due", shadowOf(notification).contentTitle)
        assertEquals("Oil change in 500 km", shadowOf(notification).contentText)
    }
}
