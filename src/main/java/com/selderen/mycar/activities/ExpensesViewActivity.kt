/*
 * Shows one car's expenses for a date range and the total spent in that range. The range defaults
 * to the current calendar month, and the intent can override either end. onCreate reads the car id
 * and any range bounds, then runs setDates and initAdapter; each date picker choice runs the same
 * pair again. initAdapter swaps the list adapter to a query for the new range and then calls
 * calculateRangeExpenses, which swaps the totals listener the same way. onDestroy detaches both,
 * so at most one adapter and one totals listener are active at a time.
 */
package com.selderen.mycar.activities

import android.app.DatePickerDialog
import android.os.Bundle
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.gms.ads.AdRequest
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.selderen.mycar.ActivityBase
import com.selderen.mycar.R
import com.selderen.mycar.adapters.CarExpensesAdapter
import com.selderen.mycar.repository.FirebaseDatabaseRepository
import com.selderen.mycar.tools.Constants
import com.selderen.mycar.tools.format
import kotlinx.android.synthetic.main.activity_expenses_view.*
import org.joda.time.DateTime

class ExpensesViewActivity : ActivityBase() {
    private lateinit var carId: String
    private var adapter: CarExpensesAdapter? = null
    private var totalsQuery: Query? = null
    private var totalsListener: ValueEventListener? = null
    /**
     * Start of range: day 1 of the current month at 00:00.
     */
    var fromDateTime: DateTime = DateTime().withDayOfMonth(1).withTimeAtStartOfDay()
    /**
     * First day of next month minus one day is the current month's last day, at 00:00. In a 31-day
     * month this gives day 31.
     */
    var toDateTime: DateTime = DateTime().withDayOfMonth(1).plusMonths(1).minusDays(1).withTimeAtStartOfDay()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_expenses_view)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Without a car id there is nothing to query. Returning here also keeps the lateinit carId
        // from being read unset.
        if (!intent.hasExtra(Constants.EXTRA_CAR_ID)) {
            finish()
            return
        }

        carId = intent.getStringExtra(Constants.EXTRA_CAR_ID)

        if (intent.hasExtra(Constants.EXTRA_DATE_FROM)) {
            // The extras hold epoch milliseconds. The 0L default is never used, because hasExtra
            // was checked first.
            fromDateTime = DateTime(intent.getLongExtra(Constants.EXTRA_DATE_FROM, 0L))
        }

        if (intent.hasExtra(Constants.EXTRA_DATE_TO)) {
            toDateTime = DateTime(intent.getLongExtra(Constants.EXTRA_DATE_TO, 0L))
        }

        setDates()
        initAdapter()

        layDateFrom.setOnClickListener({
            DatePickerDialog(
                    this,
                    DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                        fromDateTime = DateTime(year, month + 1, dayOfMonth, 0, 0)
                        // Both the labels and the queries must be redone, or the list and total
                        // keep showing the old range.
                        setDates()
                        initAdapter()
                    },
                    fromDateTime.year,
                    fromDateTime.monthOfYear - 1,
                    fromDateTime.dayOfMonth
            ).show()
        })

        layDateTo.setOnClickListener({
            DatePickerDialog(
                    this,
                    DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                        toDateTime = DateTime(year, month + 1, dayOfMonth, 0, 0)
                        setDates()
                        initAdapter()
                    },
                    toDateTime.year,
                    toDateTime.monthOfYear - 1,
                    toDateTime.dayOfMonth
            ).show()
        })

        adView.loadAd(AdRequest.Builder().build())
    }

    override fun onDestroy() {
        super.onDestroy()
        adapter?.stopListening()
        totalsListener?.let { totalsQuery?.removeEventListener(it) }
    }

    fun initAdapter() {
        // Stops the previous range's adapter before it is replaced, so its query stops feeding
        // updates.
        adapter?.stopListening()
        val carExpensesQuery = FirebaseDatabaseRepository
                .getInstance()
                .getCarExpensesQueryByDate(carId, fromDateTime, toDateTime)

        adapter = CarExpensesAdapter(carId, carExpensesQuery)
        adapter?.startListening()

        val layoutManager = LinearLayoutManager(this)
        // Together with stackFromEnd, this shows the query's items in reverse order, with the last
        // result at the top.
        layoutManager.reverseLayout = true
        layoutManager.stackFromEnd = true
        rvCarExpenses.layoutManager = layoutManager
        // initAdapter runs on every date change. Without this guard, another divider would be
        // added each time.
        if (rvCarExpenses.itemDecorationCount == 0)
            rvCarExpenses.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        rvCarExpenses.adapter = adapter
        calculateRangeExpenses()
    }

    private fun calculateRangeExpenses() {
        // Drop the listener of the previous date range so it no longer updates the total
        totalsListener?.let { totalsQuery?.removeEventListener(it) }
        // This query is separate from the adapter's query and is used only to compute the total.
        totalsQuery = databaseRepository
                .getCarExpensesQueryByDate(carId, fromDateTime, toDateTime)
        // The returned listener is stored so the next range change or onDestroy can remove it.
        totalsListener = totalsQuery?.addValueEventListener(object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        var sum: Double = 0.0
                        // Sums the amount field of every matching child. If the range is empty the
                        // total is 0.0, and children with amounts 12.5 and 7.5 give 20.0. A child
                        // with no amount makes the !! throw.
                        for (postSnapshot in dataSnapshot.children) {
                            sum += postSnapshot.child("amount").getValue(Double::class.java)!!
                        }
                        txtRangeTotal.text = getString(R.string.total, sum.format())
                    }

                    // On error the total label keeps its previous text.
                    override fun onCancelled(databaseError: DatabaseError) {
                    }
                })
    }

    fun setDates() {
        txtDateFrom.text = fromDateTime.toString("dd MMM yyyy")
        txtDateTo.text = toDateTime.toString("dd MMM yyyy")
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return false
    }
}
