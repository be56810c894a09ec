/*
 * Shows one car's details from the realtime database: its title, odometer reading, this month's
 * expense total and a live list of its expenses. onCreate reads the car id from the intent and
 * then starts three live feeds: initCar for the car record, calculateMonthExpenses for the month
 * total, and the CarExpensesAdapter inside initAdapter. Each listener is kept in a field so that
 * onDestroy can detach it. Buttons and menu items open other screens with the same car id. The
 * odometer dialog writes a new value straight to the car record, and the car listener then redraws
 * the screen.
 */
package com.selderen.mycar.activities

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.selderen.mycar.ActivityBase
import com.selderen.mycar.R
import com.selderen.mycar.adapters.CarExpensesAdapter
import com.selderen.mycar.models.Car
import com.selderen.mycar.tools.Constants
import com.selderen.mycar.tools.format
import org.joda.time.DateTime
import java.util.Locale

class CarViewActivity : ActivityBase() {

    /**
     * Taken from the intent. It is dereferenced with !! in several places, so a missing extra
     * throws once initCar runs.
     */
    private var carId: String? = null
    private var adapter: CarExpensesAdapter? = null
    /**
     * Latest Car decoded from the car listener. It stays null until the first snapshot arrives.
     */
    private var car: Car? = null
    /**
     * Each query is kept with its listener so that onDestroy removes exactly the registration made
     * here.
     */
    private var carReference: Query? = null
    private var carListener: ValueEventListener? = null
    private var monthQuery: Query? = null
    private var monthListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_car_view)


        // A signed-out user leaves before any listener is attached. The listener fields stay null,
        // which onDestroy tolerates.
        if (firebaseAuth.currentUser == null) {
            finish()
            return
        }

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // extract data from intent
        carId = intent.getStringExtra(Constants.EXTRA_CAR_ID)
        // The car feed starts before the click handlers are set. Its results arrive
        // asynchronously, so the title and odometer fill in later.
        initCar()

        findViewById<View>(R.id.btnNewExpense).setOnClickListener { newExpense() }

        findViewById<View>(R.id.layOdometer).setOnClickListener { updateOdometerDialog() }

        findViewById<View>(R.id.layReminders).setOnClickListener { Toast.makeText(this, getString(R.string.coming_soon), Toast.LENGTH_LONG).show() }

        findViewById<View>(R.id.layThisMonth).setOnClickListener {
            // Builds the current calendar month in local time. On any day of a 30-day month, the
            // start is day 1 at midnight and the end is day 30 at midnight. The end comes from day
            // 1, plus one month, minus one day.
            val monthStart = DateTime().withDayOfMonth(1).withTimeAtStartOfDay()
            val monthEnd = DateTime().withDayOfMonth(1).plusMonths(1).minusDays(1)
                .withTimeAtStartOfDay()
            // Hands the month bounds as epoch milliseconds, along with the car id, to the expense
            // list screen.
            val intent = Intent(this@CarViewActivity, ExpensesViewActivity::class.java)
            intent.putExtra(Constants.EXTRA_DATE_FROM, monthStart.millis)
            intent.putExtra(Constants.EXTRA_DATE_TO, monthEnd.millis)
            intent.putExtra(Constants.EXTRA_CAR_ID, carId)
            startActivity(intent)
        }
        initAdapter()
    }

    private fun loadAd() {
        val adRequest = AdRequest.Builder().build()
        findViewById<AdView>(R.id.adView).loadAd(adRequest)
    }

    private fun initCar() {
        // The listener stays registered until onDestroy, so every change to the car updates the
        // title and odometer and loads the ad again; a deleted car or a cancelled read closes the
        // screen.
        carReference = databaseRepository.getCarReference(carId!!)
        carListener = carReference?.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (dataSnapshot.exists()) {

                    car = dataSnapshot.getValue(
                        Car::class.java
                    )
                    // The non-null assertion holds because this branch only runs when the snapshot
                    // exists.
                    title = car!!.carTitle()
                    val txtOdometer = findViewById<TextView>(R.id.txtOdometer)
                    txtOdometer.text = car?.odometer.toString()
                    // Runs on every car update, not just the first one.
                    loadAd()
                } else finish()
            }

            override fun onCancelled(databaseError: DatabaseError) {
                finish()
            }
        })
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return false
    }

    private fun newExpense() {
        val intent = Intent(this, CarExpenseActivity::class.java)
        intent.putExtra(Constants.EXTRA_CAR_ID, carId)
        startActivity(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Null when onCreate returned early; stops the listening begun in initCar and initAdapter.
        if (adapter != null)
            adapter!!.stopListening()
        carListener?.let { carReference?.removeEventListener(it) }
        monthListener?.let { monthQuery?.removeEventListener(it) }
    }

    private fun initAdapter() {
        calculateMonthExpenses()
        // The reminder count is a fixed zero, which matches the "coming soon" toast on its row.
        findViewById<TextView>(R.id.txtReminders).text = "0"

        // The adapter queries this car's expenses itself. Its listening is stopped in onDestroy.
        adapter = CarExpensesAdapter(carId!!)
        adapter!!.startListening()

        val llManager = LinearLayoutManager(this)
        // With a reversed layout, the adapter's last item is drawn at the top of the list.
        llManager.reverseLayout = true
        llManager.stackFromEnd = true

        val rv = findViewById<RecyclerView>(R.id.rvCarExpenses)
        rv.layoutManager = llManager
        rv.addItemDecoration(
            DividerItemDecoration(
                this,
                DividerItemDecoration.VERTICAL
            )
        )
        rv.adapter = adapter
    }

    private fun calculateMonthExpenses() {

        // The same month window as the click handler in onCreate, so the total and the opened list
        // cover the same range.
        val monthStart = DateTime().withDayOfMonth(1).withTimeAtStartOfDay()
        val monthEnd = DateTime().withDayOfMonth(1).plusMonths(1).minusDays(1).withTimeAtStartOfDay()
        monthQuery = databaseRepository.getCarExpensesQueryByDate(carId!!, monthStart, monthEnd)
        monthListener = monthQuery?.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                var total = 0.0
                // Sums the amount child of every matching expense. An empty result shows a total
                // of zero. An expense without a numeric amount makes the !! throw.
                for (snap in dataSnapshot.children) {
                    val amount = snap.child("amount").getValue(Double::class.java)!!
                    total += amount
                }
                // Rewritten on every change to the query result while the screen is open.
                findViewById<TextView>(R.id.txtThisWeek).text = total.format()
            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        })
    }

    //************************************************************************
    //* Options Menu
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Supplies the action_edit item that onOptionsItemSelected handles.
        menuInflater.inflate(R.menu.car_view_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.action_edit) {
            editCar()
            return true
        }
        // Any other item falls through to the default handling.
        return super.onOptionsItemSelected(item)
    }

    private fun editCar() {
        val intent = Intent(this@CarViewActivity, CarActivity::class.java)
        intent.putExtra(Constants.EXTRA_CAR_ID, carId)
        startActivity(intent)
    }

    private fun updateOdometerDialog() {
        val builder = AlertDialog.Builder(this)
        val inflater = LayoutInflater.from(this)
        // Inflated without a parent because the dialog supplies its own container.
        val view = inflater.inflate(R.layout.odometer_dialog, null)
        builder.setView(view)
        val txtOdometer = view.findViewById<EditText>(R.id.txtOdometer)
        // Reads the car delivered by initCar; until the first snapshot arrives there is none.
        if (car == null) return
        // Prefills the field with the odometer value currently shown.
        txtOdometer.setText(String.format(Locale.getDefault(), "%s", car!!.odometer))

        builder.setPositiveButton("OK") { _, _ ->
            try {
                // Text that is not an integer is caught below. In that case nothing is written and
                // the dialog still closes.
                val new_value = Integer.parseInt(txtOdometer.text.toString())
                // Writes only the odometer child. The car listener in initCar then receives the
                // change and refreshes the displayed reading.
                databaseRepository.getCarReference(carId!!).child("odometer")
                    .setValue(new_value)
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }
        }

        val d = builder.create()
        // Asks for the soft keyboard as soon as the dialog shows, so the number can be typed
        // straight away.
        d.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        d.show()
    }
}
