package com.selderen.mycar

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.selderen.mycar.activities.CarActivity
import com.selderen.mycar.activities.CarViewActivity
import com.selderen.mycar.models.CarExpense
import com.selderen.mycar.repository.FirebaseDatabaseRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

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
        installedDaysAgo(0)
        FirebaseAuth.getInstance().signOut()
    }

    fun installedDaysAgo(days: Int) {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).firstInstallTime =
                System.currentTimeMillis() - days * 24 * 3600 * 1000L
    }

    @After
    fun closeScreens() {
        for (controller in controllers.reversed()) controller.pause().stop().destroy()
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts a screen; unless [loaded], its database reads have not arrived yet. */
    fun <T : Activity> start(type: Class<T>, intent: Intent? = null, loaded: Boolean = true): T {
        val controller = Robolectric.buildActivity(type, intent)
        controllers.add(controller)
        if (loaded) controller.setup().also { idle() }
        else controller.create().start().postCreate(null).resume()
        return controller.get()
    }

    /** Starts the screen that [from] asked for last. */
    fun <T : Activity> next(from: Activity, type: Class<T>, loaded: Boolean = true): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component?.className)
        return start(type, intent, loaded)
    }

    /** Leaves [screen] and comes back to it, as with the home button. */
    fun restart(screen: Activity) {
        controllers.first { it.get() === screen }.pause().stop().restart().resume()
        idle()
    }

    /** Destroys [screen], as the host does once it has finished. */
    fun close(screen: Activity) {
        val controller = controllers.first { it.get() === screen }
        controllers.remove(controller)
        controller.pause().stop().destroy()
        idle()
    }

    /** How many listeners the database holds. */
    fun listeners() = (FirebaseDatabase::class.java.getDeclaredField("registrations")
            .apply { isAccessible = true }.get(FirebaseDatabase.getInstance()) as List<*>).size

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

    /** Adds a Honda Civic (2015) at 1000 km from the main screen and returns its key. */
    fun addCar(main: MainActivity): String {
        main.findViewById<View>(R.id.btnNewCar).performClick()
        val editor = next(main, CarActivity::class.java)
        fillCar(editor, "Honda", "Civic", "2015", "1000")
        shadowOf(editor).clickMenuItem(R.id.action_save)
        idle()
        return stored("cars").children.last().key!!
    }

    fun fillCar(editor: Activity, make: String, model: String, year: String, odometer: String) {
        editor.findViewById<EditText>(R.id.txtMake).setText(make)
        editor.findViewById<EditText>(R.id.txtModel).setText(model)
        editor.findViewById<EditText>(R.id.txtYear).setText(year)
        editor.findViewById<EditText>(R.id.txtOdometer).setText(odometer)
    }

    /** Opens the car view from the first row of the main list. */
    fun openCarView(main: MainActivity, loaded: Boolean = true): CarViewActivity {
        main.findViewById<RecyclerView>(R.id.rvCars).getChildAt(0).performClick()
        return next(main, CarViewActivity::class.java, loaded)
    }

    fun seedExpense(carKey: String, name: String, amount: Double, timestamp: Long) {
        FirebaseDatabaseRepository.getInstance().addExpense(carKey, CarExpense().apply {
            expense = name
            this.amount = amount
            setTimestamp(timestamp)
        })
        idle()
    }

    /** Taps the positive button of the dialog on top. */
    fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** The expense titles of a list's rows, top to bottom as the user sees them. */
    fun rowTitles(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it) }
            .sortedBy { it.top }.map { it.findViewById<TextView>(R.id.txtTitle).text.toString() }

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
