package com.selderen.mycar

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Runs the app as a user would: screens start from the intents the app sends, and the host's
 * account chooser answers with the account a test picks. The database and the signed-in user live
 * for the whole run, as on a device, so each test signs in as a new user.
 */
@RunWith(RobolectricTestRunner::class)
abstract class RobolectricTest {
    private val controllers = ArrayList<ActivityController<*>>()

    @Before
    fun installedNowAndSignedOut() {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).firstInstallTime = System.currentTimeMillis()
        FirebaseAuth.getInstance().signOut()
    }

    @After
    fun closeScreens() {
        for (controller in controllers.reversed()) controller.pause().stop().destroy()
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T {
        val controller = Robolectric.buildActivity(type, intent)
        controllers.add(controller)
        controller.setup()
        idle()
        return controller.get()
    }

    /** Starts the screen that [from] asked for last. */
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component?.className)
        return start(type, intent)
    }

    /** Taps the sign-in button of [screen] and answers the account chooser with [account]. */
    fun signIn(screen: Activity, account: Intent? = account()) {
        screen.findViewById<View>(R.id.btnSignIn).performClick()
        val request = shadowOf(screen).nextStartedActivityForResult
        shadowOf(screen).receiveResult(request.intent, if (account == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, account)
        idle()
    }

    fun account(id: String? = "user-${++users}-${System.nanoTime()}", email: String = "driver@example.com", name: String = "Dana Driver"): Intent =
            Intent().putExtra("id", id).putExtra("email", email).putExtra("displayName", name)

    fun signedInMain(): MainActivity = start(MainActivity::class.java).also { signIn(it) }

    /** What the database holds at [path] under the signed-in user. */
    fun stored(path: String): DataSnapshot {
        var result: DataSnapshot? = null
        FirebaseDatabase.getInstance().getReference(FirebaseAuth.getInstance().currentUser!!.uid + "/" + path)
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(snapshot: DataSnapshot) {
                        result = snapshot
                    }

                    override fun onCancelled(error: DatabaseError) {}
                })
        idle()
        return result!!
    }

    private companion object {
        var users = 0
    }
}
