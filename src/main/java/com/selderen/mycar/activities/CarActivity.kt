/*
 * Creates or edits one car record in the Firebase Realtime Database for the signed-in user.
 * onCreate closes the screen when no user is signed in, fills the make dropdown from a one-shot
 * read of car_makes, and then either attaches a live listener to the car named by the intent extra
 * or starts from a blank Car. The fields carId, car, carReference and carListener tie the paths
 * together: the menu shows delete only when carId is set, save uses carId to choose between add
 * and update, and onDestroy detaches the stored listener.
 */
package com.selderen.mycar.activities

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ArrayAdapter
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.selderen.mycar.ActivityBase
import com.selderen.mycar.R
import com.selderen.mycar.models.Car
import com.selderen.mycar.repository.FirebaseDatabaseRepository
import com.selderen.mycar.tools.Constants

class CarActivity : ActivityBase() {
    /**
     * Stays null in create mode and is set only once, in onCreate, from the intent extra.
     */
    private var carId: String? = null
    private var car: Car? = null
    /**
     * The reference and its listener are kept together so onDestroy can remove exactly the
     * listener that was added.
     */
    private var carReference: Query? = null
    private var carListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The early return also skips listener setup, so carListener stays null and onDestroy
        // removes nothing.
        if (firebaseAuth.currentUser == null) {
            finish()
            return
        }
        setContentView(R.layout.activity_car)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        initCarMakeList()
        if (intent.hasExtra(Constants.EXTRA_CAR_ID)) {
            carId = intent.getStringExtra(Constants.EXTRA_CAR_ID)
            // This listener stays attached until onDestroy, so every remote change refills the
            // fields, including over unsaved edits. Once the record is removed, the missing
            // snapshot closes the screen.
            carReference = databaseRepository.getCarReference(carId!!)
            carListener = carReference?.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    if (dataSnapshot.exists()) {
                        car = dataSnapshot.getValue(Car::class.java)
                        if (car != null) {
                            findViewById<AppCompatAutoCompleteTextView>(R.id.txtMake).setText(car!!.make)
                            findViewById<TextInputEditText>(R.id.txtModel).setText(car!!.model)
                            findViewById<TextInputEditText>(R.id.txtYear).setText(car!!.year)
                            // The odometer is held as a number and shown as text, for example
                            // 12000 becomes "12000".
                            findViewById<TextInputEditText>(R.id.txtOdometer).setText(car!!.odometer.toString())
                        }
                    } else {
                        finish()
                    }
                }

                // A cancelled read closes the screen rather than leaving the fields blank.
                override fun onCancelled(databaseError: DatabaseError) {
                    finish()
                }
            })
        } else {
            car = Car()
        }
    }

    private fun initCarMakeList() {
        val carMakeReference = FirebaseDatabase.getInstance().getReference("car_makes")
        // Children are read in value order, so the suggestions appear sorted by make.
        carMakeReference.orderByValue().addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val carMakes = ArrayList<String>()
                for (ds in dataSnapshot.children) {
                    carMakes.add(ds.value.toString())
                }
                val adapter = ArrayAdapter(this@CarActivity, android.R.layout.simple_dropdown_item_1line, carMakes)
                findViewById<AppCompatAutoCompleteTextView>(R.id.txtMake).setAdapter(adapter)
            }

            // On failure the make field gets no suggestions, but free typing still works.
            override fun onCancelled(databaseError: DatabaseError) {}
        })
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return false
    }

    override fun onDestroy() {
        super.onDestroy()
        // In create mode both fields are null, so nothing is removed.
        carListener?.let { carReference?.removeEventListener(it) }
    }

    private fun save() {
        // car is set to a blank Car for a new entry, or by the first snapshot when editing an
        // existing one; before that snapshot there is nothing to save yet.
        val car = car ?: return
        car.make = findViewById<AppCompatAutoCompleteTextView>(R.id.txtMake).text.toString()
        car.model = findViewById<TextInputEditText>(R.id.txtModel).text.toString()
        car.year = findViewById<TextInputEditText>(R.id.txtYear).text.toString()
        try {
            // toInt throws on empty text, decimals or values outside Int range, such as "" or
            // "3000000000". Make, model and year are already set on the in-memory car at that
            // point, but nothing is written.
            car.odometer = findViewById<TextInputEditText>(R.id.txtOdometer).text.toString().toInt()
        } catch (e: NumberFormatException) {
            findViewById<TextInputEditText>(R.id.txtOdometer).error = getString(R.string.invalid_odometer)
            findViewById<TextInputEditText>(R.id.txtOdometer).requestFocus()
            return
        }
        // A null carId means no car_id was passed, so the car is added rather than updated.
        if (carId == null) {
            databaseRepository.addCar(car)
        } else {
            databaseRepository.updateCar(carId!!, car)
        }
        // The screen closes right after the write is issued, without waiting for it to complete;
        // delete waits for success instead.
        finish()
    }

    private fun delete() {
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setMessage(getString(R.string.all_data_will_be_erased))
        alertDialog.setPositiveButton(R.string.delete) { _, _ ->
            val deleteTask = FirebaseDatabaseRepository.getInstance().deleteCar(carId!!)
            // On failure no message is shown and the screen stays open.
            deleteTask.addOnCompleteListener { task -> if (task.isSuccessful) finish() }
        }
        alertDialog.setNegativeButton(getString(R.string.cancel), null)
        val dialog = alertDialog.create()
        dialog.show()
    }

    public override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.car_menu, menu)
        val delete = menu.findItem(R.id.action_delete)
        // onCreateOptionsMenu runs after onCreate, so carId already reflects the intent extra.
        delete.isVisible = carId != null
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.action_save) {
            save()
            return true
        } else if (id == R.id.action_delete) {
            delete()
            return true
        }
        // Up navigation is handled by onSupportNavigateUp, so other items go to the base class.
        return super.onOptionsItemSelected(item)
    }
}
