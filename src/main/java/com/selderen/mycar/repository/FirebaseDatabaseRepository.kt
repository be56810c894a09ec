/*
 * A singleton that follows the signed-in Firebase user and gives reads and writes on that user's
 * subtree: cars under "cars", each car's entries under "expenses", and rating flags under "rated".
 * The constructor registers the repository as an auth-state listener, and each auth change
 * rebuilds the references through initializeDatabase, which also records login metadata. When no
 * user is signed in the references are null, so the methods using !! throw NullPointerException
 * and the ones using ?. do nothing. Expense timestamps are stored as epoch milliseconds so the
 * date-range query can order and filter on them.
 */
package com.selderen.mycar.repository

import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.selderen.mycar.models.Car
import com.selderen.mycar.models.CarExpense
import java.util.Date
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

class FirebaseDatabaseRepository private constructor(): FirebaseAuth.AuthStateListener {
    companion object {
        /**
         * The single instance is created when the class initializes, which is also when the auth
         * listener gets registered.
         */
        private var repository = FirebaseDatabaseRepository()

        fun getInstance(): FirebaseDatabaseRepository {
            return repository
        }
    }

    private var carsReference: DatabaseReference? = null
    private var userReference: DatabaseReference? = null
    private var user: FirebaseUser? = null

    /**
     * This is null whenever no user is signed in, so callers must check it before using it.
     */
    val carsQuery: Query?
        get() = carsReference

    init {
        val firebaseAuth = FirebaseAuth.getInstance()
        firebaseAuth.addAuthStateListener(this)
        // The current user is read directly so the references are ready as soon as the constructor
        // returns.
        user = firebaseAuth.currentUser
        initializeDatabase()
    }

    private fun initializeDatabase() {
        if (user == null) {
            userReference = null
            carsReference = null
        } else {

            userReference = FirebaseDatabase.getInstance().getReference(user!!.uid)
            carsReference = userReference!!.child("cars")

            // This runs on every sign-in or auth change that has a user, and refreshes the login
            // metadata.
            setUserData()
        }
    }

    private fun setUserData() {
        // The time is converted to a fixed offset of +4 hours before formatting, so the stored
        // text does not depend on the device's time zone.
        val time = DateTime()
                .toDateTime(DateTimeZone.forOffsetHours(4))
        userReference!!.child("lastLoggedIn").setValue(time.toString("dd.MM.yyyy HH:mm:ss"))
        userReference?.child("appId")?.setValue("Android com.selderen.mycar")
        userReference?.child("appVersion")?.setValue("1.11")
    }

    val ratedReference: DatabaseReference
        get() = userReference!!.child("rated")

    fun setRated(never: Boolean = false) {
        // The two flags are written separately: "rated" is always set to true, and "never" takes
        // the argument, which defaults to false.
        userReference?.child("rated")?.child("rated")?.setValue(true)
        userReference?.child("rated")?.child("never")?.setValue(never)
    }

    fun setRateLater() {
        // Stores the current time as epoch milliseconds under rated/later.
        userReference?.child("rated")?.child("later")?.setValue(Date().time)
    }

    fun getCarReference(key: String): DatabaseReference =
            carsReference!!.child(key)

    fun updateCar(key: String, car: Car) {
        val reference = getCarReference(key)

        // updateChildren changes only these four fields, so the car's expenses subtree is kept;
        // setValue would replace the whole node.
        val updates = LinkedHashMap<String, Any?>()
        updates["make"] = car.make
        updates["model"] = car.model
        updates["year"] = car.year
        updates["odometer"] = car.odometer

        reference.updateChildren(updates)
    }

    fun deleteCar(key: String): Task<Void> =
            getCarReference(key)
                    .removeValue()

    fun addCar(car: Car) {
        val reference = carsReference!!.push()

        reference.setValue(car)
    }

    fun addExpense(carKey: String, expense: CarExpense) {
        val reference = carsReference!!
                .child(carKey)
                .child("expenses")
                .push()

        // The fields are listed explicitly, and the date is stored as epoch milliseconds under
        // "timestamp".
        val updates = LinkedHashMap<String, Any?>()
        updates["expense"] = expense.expense
        updates["amount"] = expense.amount
        updates["odometer"] = expense.odometer
        updates["timestamp"] = expense.expenseDate.millis

        reference.setValue(updates)
    }

    fun updateExpense(carKey: String, key: String, expense: CarExpense) {
        val reference = getCarExpenseReference(carKey, key)

        val updates = LinkedHashMap<String, Any?>()
        updates["expense"] = expense.expense
        updates["amount"] = expense.amount
        updates["odometer"] = expense.odometer
        updates["timestamp"] = expense.expenseDate.millis

        reference.updateChildren(updates)
    }

    fun updateCarOdometer(carKey: String, odometer: Int) {
        // If no user is signed in, this does nothing and reports no error.
        carsReference
            ?.child(carKey)
            ?.child("odometer")
            ?.setValue(odometer)
    }

    fun deleteExpense(carKey: String, key: String): Task<Void> {
        val reference = getCarExpenseReference(carKey, key)

        return reference.removeValue()
    }

    fun getCarExpensesQuery(carKey: String): Query {
        return carsReference!!
                .child(carKey)
                .child("expenses")
    }

    fun getCarExpensesQueryByDate(carKey: String, from: DateTime, to: DateTime): Query {
        return carsReference!!
                .child(carKey)
                .child("expenses")
                .orderByChild("timestamp")
                .startAt(from.millis.toDouble())
                .endAt(to.millis.toDouble())
    }

    fun getCarExpenseReference(carKey: String, key: String): DatabaseReference =
            carsReference!!.child(carKey)
                    .child("expenses")
                    .child(key)

    override fun onAuthStateChanged(firebaseAuth: FirebaseAuth) {
        // Rebuilds the references for the new user, or clears them on sign-out.
        user = firebaseAuth.currentUser
        initializeDatabase()

    }
}
