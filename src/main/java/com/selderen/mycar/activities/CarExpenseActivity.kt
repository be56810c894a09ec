/*
 * Edits one car expense for the car whose id arrives in the intent, closing at once without it.
 * With an expense id, a live listener loads and refills the stored expense; without one, a blank
 * CarExpense is edited. initFields copies the model into the views, and the date picker changes
 * the date directly on the model. save copies the other fields back, adds or updates the expense
 * and may advance the car's odometer, while delete asks for confirmation first. Both database
 * listeners are attached in onCreate and detached in onDestroy.
 */
package com.selderen.mycar.activities

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.selderen.mycar.ActivityBase
import com.selderen.mycar.R
import com.selderen.mycar.models.CarExpense
import com.selderen.mycar.tools.Constants
import com.selderen.mycar.tools.format
import org.joda.time.DateTime

class CarExpenseActivity : ActivityBase() {
    /**
     * Required: onCreate finishes without it, and every later carId!! relies on that early exit.
     */
    var carId: String? = null
    private var carOdometer: Int? = null
    /**
     * Null means a new expense. It decides add versus update in save, whether the delete action is
     * shown, and whether a listener loads stored data.
     */
    var expenseId: String? = null
    /**
     * Set at once for a new expense, but only after the first snapshot for a stored one, which is
     * why changeDate and save check isInitialized.
     */
    private lateinit var carExpense: CarExpense
    private var odometerReference: Query? = null
    private var odometerListener: ValueEventListener? = null
    private var expenseReference: Query? = null
    private var expenseListener: ValueEventListener? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_car_expense)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        initExpensesAdapter()
        if (intent.hasExtra(Constants.EXTRA_CAR_ID)) carId = intent.getStringExtra(Constants.EXTRA_CAR_ID)
        // The return stops registration of listeners, so both listener fields stay null and
        // onDestroy has nothing to remove.
        if (carId == null) {
            finish()
            return
        }
        if (intent.hasExtra(Constants.EXTRA_EXPENSE_ID)) expenseId = intent.getStringExtra(Constants.EXTRA_EXPENSE_ID)
        // This listener keeps carOdometer current until onDestroy. Until its first value arrives,
        // carOdometer stays null and save() leaves the car's odometer untouched.
        odometerReference = databaseRepository.getCarReference(carId!!).child("odometer")
        odometerListener = odometerReference?.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (dataSnapshot.exists()) {
                    carOdometer = dataSnapshot.getValue(Int::class.java)
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        })
        if (expenseId != null) {
            expenseReference = databaseRepository.getCarExpenseReference(carId!!, expenseId!!)
            expenseListener = expenseReference?.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // Until onDestroy, this fires again on every remote change. If the expense is
                    // removed, including by delete() here, the screen closes; otherwise the fields
                    // are refilled from the stored copy.
                    if (!dataSnapshot.exists()) finish()
                    else {
                        carExpense = dataSnapshot.getValue(CarExpense::class.java)!!
                        // Because this runs on every remote change, any unsaved edits in the
                        // fields are overwritten by the stored values.
                        initFields()
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {

                }
            })
        } else {
            carExpense = CarExpense()
            initFields()
        }
        findViewById<LinearLayout>(R.id.layDate).setOnClickListener({
            changeDate()
        })
        val adView = findViewById<AdView>(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    private fun changeDate() {
        // A stored expense can be changed only once it has loaded
        if (!::carExpense.isInitialized) return
        DatePickerDialog(this, DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            carExpense.expenseDate = DateTime(year, month + 1, dayOfMonth, 0, 0)
            // setDateField reads the timestamp rather than expenseDate, so both must change
            // together or the label would show the old date.
            carExpense.setTimestamp(carExpense.expenseDate.millis)
            setDateField()
        }, carExpense.expenseDate.year, carExpense.expenseDate.monthOfYear - 1, carExpense.expenseDate.dayOfMonth).show()
    }

    private fun initFields() {
        findViewById<AppCompatAutoCompleteTextView>(R.id.txtExpense).setText(carExpense.expense)
        findViewById<TextInputEditText>(R.id.txtAmount).setText(carExpense.amount.format(false))
        // A missing odometer gives null, which leaves the field empty.
        findViewById<TextInputEditText>(R.id.txtOdometer).setText(carExpense.odometer?.toString())
        setDateField()
    }

    private fun setDateField() {
        // The pattern gives a two-digit day, an abbreviated month name and a four-digit year,
        // using the default locale.
        findViewById<AppCompatTextView>(R.id.txtDate).text = DateTime(carExpense.getTimestamp()).toString("dd MMM yyyy")
    }

    private fun initExpensesAdapter() {
        val arrayAdapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, android.R.id.text1, emptyList<String>())
        findViewById<AppCompatAutoCompleteTextView>(R.id.txtExpense).setAdapter(arrayAdapter)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return false
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the listeners stops database callbacks from calling finish or touching views on
        // a destroyed activity.
        odometerListener?.let { odometerReference?.removeEventListener(it) }
        expenseListener?.let { expenseReference?.removeEventListener(it) }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.car_menu, menu)
        // Hidden for a new expense because nothing is stored yet, and delete() dereferences
        // expenseId with !!.
        menu.findItem(R.id.action_delete).isVisible = expenseId != null
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        when (id) {
            R.id.action_save -> {
                save()
                return true
            }

            R.id.action_delete -> {
                delete()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun delete() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(getString(R.string.confirm_delete))
        builder.setPositiveButton(R.string.delete, DialogInterface.OnClickListener { _, _ ->
            databaseRepository.deleteExpense(carId!!, expenseId!!).addOnCompleteListener {
                // The screen closes only when the removal succeeds. On failure, the dialog is gone
                // and the screen stays open.
                if (it.isSuccessful) finish()
            }
        })
        builder.setNegativeButton(getString(R.string.cancel), null)
        builder.create().show()
    }

    private fun save() {
        // A stored expense cannot be saved before it has loaded, since there is no model to write
        // into.
        if (!::carExpense.isInitialized) return
        carExpense.expense = findViewById<AppCompatAutoCompleteTextView>(R.id.txtExpense).text.toString()
        try {
            // A blank or non-numeric amount throws, so the error is shown and nothing is written.
            // The expense text has already been copied into the model by this point, but it is not
            // saved.
            carExpense.amount = findViewById<TextInputEditText>(R.id.txtAmount).text.toString().toDouble()
        } catch (e: Exception) {
            findViewById<TextInputEditText>(R.id.txtAmount).error = getString(R.string.invalid_amount)
            findViewById<TextInputEditText>(R.id.txtAmount).requestFocus()
            return
        }
        try {
            // Unlike the amount, an invalid or blank odometer does not block saving; it is stored
            // as null.
            carExpense.odometer = findViewById<TextInputEditText>(R.id.txtOdometer).text.toString().toInt()
        } catch (e: Exception) {
            carExpense.odometer = null
        }
        // The write is not awaited: finish runs right after, whatever the result.
        if (expenseId == null) databaseRepository.addExpense(carId!!, carExpense) else databaseRepository.updateExpense(carId!!, expenseId!!, carExpense)
        val chkUpdateOdometer = findViewById<AppCompatCheckBox>(R.id.chkUpdateOdometer)
        // Only move the car's odometer forward, never back
        if (chkUpdateOdometer.isChecked && carExpense.odometer != null && carOdometer != null && carExpense.odometer!! > carOdometer!!) {
            databaseRepository.updateCarOdometer(carId!!, carExpense.odometer!!)
        }
        finish()
    }
}
