/*
 * Runs the main screen, which shows the signed-in user's car list or, with no Firebase user, a
 * Google sign-in panel. Firebase auth-state callbacks are registered in onStart and removed in
 * onStop. Each callback rebuilds the list through initAdapter and, for a signed-in user, checks
 * whether to prompt for a rating. Sign-in starts a Google sign-in screen, and onActivityResult
 * turns its ID token into a Firebase credential, which fires the auth callback again. Rating
 * choices are saved through the repository and read back by checkRated.
 */
package com.selderen.mycar

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.SignInButton
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.selderen.mycar.activities.CarActivity
import com.selderen.mycar.activities.CarViewActivity
import com.selderen.mycar.activities.SettingsActivity
import com.selderen.mycar.adapters.CarsAdapter
import com.selderen.mycar.models.RatedModel
import com.selderen.mycar.tools.Constants
import java.util.Date
import java.util.UUID

class MainActivity : ActivityBase(), FirebaseAuth.AuthStateListener {

    /**
     * Built in onCreate and used later by signIn and signOut, so neither may run before onCreate.
     */
    private lateinit var googleSignInOptions: GoogleSignInOptions
    private lateinit var googleApiClient: GoogleApiClient

    /**
     * These three are kept so that initAdapter and onDestroy can detach the exact query, listener
     * and adapter attached earlier.
     */
    private var adapter: CarsAdapter? = null
    private var carsQuery: Query? = null
    private var carsListener: ValueEventListener? = null

    /**
     * On create
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Both the new-car button and the empty-list message open the editor with no car id.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.toolbar))

        // Set the actionbar
        supportActionBar?.setDisplayHomeAsUpEnabled(false)

        // Set on click for new car button
        findViewById<View>(R.id.btnNewCar).setOnClickListener { openCarEditor(null) }

        // Set on click for no car message
        findViewById<View>(R.id.txtNoCars).setOnClickListener { openCarEditor(null) }

        // Google sign in options
        googleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build()

        // Google API client
        googleApiClient = GoogleApiClient.Builder(this)
                .enableAutoManage(this, null)
                .addApi(Auth.GOOGLE_SIGN_IN_API, googleSignInOptions)
                .build()

        // Set on click listener
        findViewById<SignInButton>(R.id.btnSignIn).setOnClickListener { signIn() }
    }

    /**
     * On start
     */
    override fun onStart() {
        super.onStart()
        // Firebase calls the listener once on registration with the current state, so each start
        // rebuilds the list through onAuthStateChanged.
        firebaseAuth.addAuthStateListener(this)
    }

    /**
     * On stop
     */
    override fun onStop() {
        super.onStop()
        // Auth changes while stopped are not delivered, but the adapter and cars listener keep
        // listening until the next initAdapter or onDestroy.
        firebaseAuth.removeAuthStateListener(this)
    }

    /**
     * Open car editor
     */
    private fun openCarEditor(carId: String?) {
        val intent = Intent(this, CarActivity::class.java)
        // With a null id no extra is added.
        if (carId != null)
            intent.putExtra(Constants.EXTRA_CAR_ID, carId)
        startActivity(intent)
    }

    /**
     * Open car view
     */
    private fun openCarView(carId: UUID?) {
        val intent = Intent(this, CarViewActivity::class.java)
        if (carId != null)
            intent.putExtra(Constants.EXTRA_CAR_ID, carId)
        startActivityForResult(intent, Constants.ACTIVITY_CAR_VIEW)
    }

    /**
     * On create menu
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    /**
     * On item selected from menu
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The menu's rate item opens the dialog without the Never button.
        return when (item.itemId) {
            R.id.action_settings -> {
                showSettings()
                true
            }
            R.id.action_rate -> {
                showRateDialog(false)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Show settings
     */
    private fun showSettings() {
        val intent = Intent(this, SettingsActivity::class.java)
        startActivity(intent)
    }

    /**
     * Sign in
     */
    private fun signIn() {
        // Clears any current Firebase and Google session first. The sign-in result comes back to
        // onActivityResult under ACTIVITY_GOOGLE_SIGN_IN.
        signOut()
        val signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient)
        startActivityForResult(signInIntent, Constants.ACTIVITY_GOOGLE_SIGN_IN)
    }

    /**
     * Sign out
     */
    private fun signOut() {
        // The Firebase sign-out fires onAuthStateChanged, which switches the screen to the sign-in
        // panel.
        firebaseAuth.signOut()
        Auth.GoogleSignInApi.signOut(googleApiClient)
    }

    /**
     * On activity result
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the request code used by signIn is handled. Other request codes, such as the car
        // view's, are ignored here.
        if (requestCode == Constants.ACTIVITY_GOOGLE_SIGN_IN) {
            val googleSignInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
            if (googleSignInResult.isSuccess) {
                // The ID token exists because onCreate asked for it with requestIdToken. When the
                // Firebase sign-in succeeds, the auth callback rebuilds the list.
                val credential = GoogleAuthProvider.getCredential(googleSignInResult.signInAccount?.idToken, null)
                firebaseAuth.signInWithCredential(credential)
                        .addOnCompleteListener { task ->
                            val message = try {
                                // On success the message is the welcome text, otherwise the
                                // exception's message. If the exception is null, the !! throws and
                                // is caught, giving null. A null from either path falls back to
                                // unknown_error.
                                if (task.isSuccessful) getString(R.string.welcome) else task.exception!!.message
                            } catch (e: Exception) {
                                e.printStackTrace()
                                null
                            } ?: getString(R.string.unknown_error)

                            message?.run { Toast.makeText(this@MainActivity, this, Toast.LENGTH_LONG).show() }
                        }
            }
        }
    }

    /**
     * Init adapter
     */
    private fun initAdapter() {
        // Drop the previous start's listener and adapter, so they no longer listen to the database
        carsListener?.let { carsQuery?.removeEventListener(it) }
        adapter?.stopListening()
        val rvCars = findViewById<RecyclerView>(R.id.rvCars)
        // The signed-in branch shows the main layout and attaches both the list adapter and a
        // visibility listener to the same cars query.
        if (firebaseAuth.currentUser != null) {
            findViewById<View>(R.id.layoutMain).visibility = View.VISIBLE
            findViewById<View>(R.id.layoutSignIn).visibility = View.GONE

            val query = databaseRepository.carsQuery
            // The query is saved so that the next initAdapter or onDestroy removes the listener
            // from this same query.
            carsQuery = query
            val valueEventListener = object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // This listener only switches between the list and the empty message. With
                    // zero children the "no cars" text shows, and tapping it opens the editor.
                    if (dataSnapshot.hasChildren()) {
                        rvCars.visibility = View.VISIBLE
                        findViewById<View>(R.id.txtNoCars).visibility = View.GONE
                    } else {
                        rvCars.visibility = View.GONE
                        findViewById<View>(R.id.txtNoCars).visibility = View.VISIBLE
                    }
                }

                // Cancellation is ignored, so the visibility stays as last set.
                override fun onCancelled(databaseError: DatabaseError) {}
            }
            // addValueEventListener returns the listener it was given, which is kept here for
            // later removal.
            carsListener = query?.addValueEventListener(valueEventListener)

            // Specify the adapter
            adapter = CarsAdapter(query ?: throw NullPointerException())
            // The adapter listens until the next initAdapter or onDestroy calls stopListening.
            adapter?.startListening()
            rvCars.layoutManager = LinearLayoutManager(this)
            rvCars.adapter = adapter
        } else {
            // Signed out, the RecyclerView drops its adapter and only the sign-in panel is
            // visible.
            rvCars.adapter = null
            findViewById<View>(R.id.layoutMain).visibility = View.GONE
            findViewById<View>(R.id.layoutSignIn).visibility = View.VISIBLE
        }
    }

    /**
     * Check rated
     */
    private fun checkRated() {
        // Reads the rating record once, not continuously.
        databaseRepository.ratedReference.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val model = snapshot.getValue(RatedModel::class.java)
                // A missing record or a rated flag that is null or false still allows the prompt.
                if (model?.rated != true) {
                    // With no saved "later" time it counts as 0, so only the install time matters.
                    // For example, an app installed five days ago with no later choice gives max =
                    // install time, which is past the TWO_DAYS window, so the dialog shows.
                    val laterMillis = model?.later ?: 0L
                    val installation = packageManager.getPackageInfo(packageName, 0).firstInstallTime
                    // The dialog appears only once both the install time and the last "later"
                    // choice are more than two days old. For example, a "later" tapped one day ago
                    // holds it back for one more day.
                    if (Math.max(installation, laterMillis) + Constants.TWO_DAYS < Date().time)
                        showRateDialog()
                }
            }

            // A failed read is ignored and no dialog appears.
            override fun onCancelled(p0: DatabaseError) {}
        })
    }

    /**
     * Show rate dialog
     */
    private fun showRateDialog(never: Boolean = true) {
        // The automatic prompt uses the default never = true and adds a Never button that stores
        // rated = true, which checkRated then honours by skipping the prompt. The menu passes
        // false. Later calls setRateLater.
        val builder = AlertDialog.Builder(this)
        builder.setPositiveButton(R.string.rate) { _, _ -> rateApplication() }
        if (never)
            builder.setNeutralButton(R.string.never) { _, _ -> databaseRepository.setRated(true) }
        builder.setNegativeButton(R.string.later) { _, _ -> databaseRepository.setRateLater() }
        builder.setTitle(R.string.rate_app)
        builder.setMessage(R.string.rate_and_leave_comment)
        builder.show()
    }

    /**
     * Rate application
     */
    private fun rateApplication() {
        // The rating is recorded before either store page opens.
        databaseRepository.setRated()
        // Tries the store app's market URI first. If no activity handles it, startActivity throws
        // and the web store URL opens instead.
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
            startActivity(intent)
        } catch (e: Exception) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=$packageName"))
            startActivity(intent)
        }
    }

    /**
     * On destroy
     */
    override fun onDestroy() {
        super.onDestroy()

        // Stops the adapter's and the cars listener's database listening.
        adapter?.stopListening()
        carsListener?.let { carsQuery?.removeEventListener(it) }
    }

    /**
     * On auth state changed
     */
    override fun onAuthStateChanged(firebaseAuth: FirebaseAuth) {
        // Runs on every sign-in or sign-out and on each registration in onStart. The new-car
        // button is enabled only with a current user, and the rating check runs only then.
        initAdapter()
        findViewById<FloatingActionButton>(R.id.btnNewCar).isEnabled = firebaseAuth.currentUser != null

        if (firebaseAuth.currentUser != null)
            checkRated()
    }
}
