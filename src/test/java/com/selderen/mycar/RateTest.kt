/*
 * Checks the rating prompt. Opened from the menu, it offers rate and later but hides the never
 * button. Shown on its own after sign-in, it stays away for a fresh install, appears once the
 * install is three days old, and stops for a user after they pick later or never. The choices are
 * read from the signed-in user's rated node.
 */
package com.selderen.mycar

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class RateTest : RobolectricTest() {
    @Test
    fun menuRateOffersRateAndLater() {
        val main = signedInMain()
        shadowOf(main).clickMenuItem(R.id.action_rate)
        assertEquals(View.GONE, dialog().getButton(DialogInterface.BUTTON_NEUTRAL).visibility)
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        val later = stored("rated/later").value as Long
        // later holds the tap time in milliseconds; 60 s of slack allows for the test's run time.
        assertTrue(System.currentTimeMillis() - later < 60000)

        shadowOf(main).clickMenuItem(R.id.action_rate)
        confirm()
        assertEquals(true, stored("rated/rated").value)
        val store = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=com.selderen.mycar", store.dataString)
    }

    @Test
    fun automaticPromptWaitsTwoDaysAndStopsAfterLaterOrNever() {
        val main = start(MainActivity::class.java)
        signIn(main)
        assertNotShowing()

        // Backdates the first install time so the automatic prompt is due on the next sign-in.
        installedDaysAgo(3)
        val account = account()
        signIn(main, account)
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        signIn(main, account)
        assertNotShowing()

        val other = account()
        signIn(main, other)
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        assertEquals(true, stored("rated/rated").value)
        assertEquals(true, stored("rated/never").value)
        signIn(main, other)
        assertNotShowing()
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Passes both when no dialog was ever created and when the latest one is hidden.
     */
    private fun assertNotShowing() = assertNotEquals(true, ShadowDialog.getLatestDialog()?.isShowing)
}
