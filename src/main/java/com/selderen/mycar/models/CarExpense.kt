/*
 * Holds one expense entry with an amount, an optional odometer reading, a description and a date.
 * The date is kept as a Joda DateTime but is read and written by Firebase as epoch milliseconds.
 */
package com.selderen.mycar.models

import com.google.firebase.database.Exclude
import com.google.firebase.database.IgnoreExtraProperties
import com.selderen.mycar.tools.format
import org.joda.time.DateTime

@IgnoreExtraProperties
class CarExpense {

    /**
     * This field is excluded from Firebase mapping, so the getTimestamp/setTimestamp pair carries
     * the date instead.
     */
    @Exclude
    var expenseDate = DateTime()

    var amount: Double = 0.0
    var odometer: Int? = null
    var expense: String = ""

    fun getTimestamp(): Long {
        return expenseDate.millis
    }

    fun setTimestamp(timestamp: Long) {
        expenseDate = DateTime(timestamp)
    }

    fun amountAndDate():String {
        return amount.format() +
                " (" + expenseDate.toString("dd MMM yyyy") + ")"
    }
}
