/*
 * Drives the car screens end to end for a freshly signed-in user: adding a car, editing it from
 * its row and from the car view, deleting it, the car view's summary and recent list, the odometer
 * dialog, and a rejected odometer. Results are read back with stored under that user. Several
 * tests compare the database's listener count before and after a screen comes and goes, so a
 * screen that leaves listeners behind fails.
 */
package com.selderen.mycar

import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.selderen.mycar.activities.CarActivity
import com.selderen.mycar.tools.format
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class CarsTest : RobolectricTest() {
    @Test
    fun addCarWithSortedMakeSuggestionsShowsItInTheList() {
        val main = signedInMain()
        main.findViewById<View>(R.id.btnNewCar).performClick()
        val editor = next(main, CarActivity::class.java)
        val makes = editor.findViewById<AutoCompleteTextView>(R.id.txtMake).adapter
        // Suggestions must be alphabetical; only the first three of the 12 are checked.
        assertEquals(listOf("Audi", "BMW", "Chevrolet"), (0..2).map { makes.getItem(it) })
        assertEquals(12, makes.count)

        fillCar(editor, "Honda", "Civic", "2015", "1000")
        shadowOf(editor).clickMenuItem(R.id.action_save)
        idle()

        assertTrue(editor.isFinishing)
        assertEquals(View.GONE, main.findViewById<View>(R.id.txtNoCars).visibility)
        val row = main.findViewById<RecyclerView>(R.id.rvCars).getChildAt(0)
        assertEquals(listOf("Honda", "Civic", "2015", "1000"),
                listOf(R.id.txtMake, R.id.txtModel, R.id.txtYear, R.id.txtOdometer).map { row.findViewById<TextView>(it).text.toString() })

        // Leaving the main screen and coming back must leave the database with as many listeners
        // as before, so resuming must not stack a new listener.
        val listening = listeners()
        restart(main)
        assertEquals(listening, listeners())
    }

    @Test
    fun editCarFromRowAndCarViewKeepsItsExpenses() {
        val main = signedInMain()
        val key = addCar(main)
        seedExpense(key, "Fuel", 40.0, DateTime().millis)

        val listening = listeners()
        main.findViewById<RecyclerView>(R.id.rvCars).getChildAt(0).findViewById<View>(R.id.btnEdit).performClick()
        // loaded = false starts the editor before the car's read arrives, so the save tap below
        // comes first; after idle the field must still show the stored model.
        val editor = next(main, CarActivity::class.java, loaded = false)
        shadowOf(editor).clickMenuItem(R.id.action_save)
        idle()
        assertEquals("Civic", editor.findViewById<EditText>(R.id.txtModel).text.toString())
        fillCar(editor, "Honda", "Accord", "2016", "1200")
        shadowOf(editor).clickMenuItem(R.id.action_save)
        idle()

        val car = stored("cars/$key")
        assertEquals("Accord", car.child("model").value)
        assertEquals(1200, car.child("odometer").getValue(Int::class.java))
        // The edit rewrites make, model, year and odometer, yet the seeded expense under the car
        // must survive the save.
        assertEquals(1L, car.child("expenses").children.count().toLong())
        close(editor)
        assertEquals(listening, listeners())

        val view = openCarView(main)
        shadowOf(view).clickMenuItem(R.id.action_edit)
        val fromView = next(view, CarActivity::class.java)
        assertEquals("Accord", fromView.findViewById<EditText>(R.id.txtModel).text.toString())
        assertEquals("1200", fromView.findViewById<EditText>(R.id.txtOdometer).text.toString())
    }

    @Test
    fun deleteCarAfterConfirming() {
        val main = signedInMain()
        val key = addCar(main)
        main.findViewById<RecyclerView>(R.id.rvCars).getChildAt(0).findViewById<View>(R.id.btnEdit).performClick()
        val editor = next(main, CarActivity::class.java)
        shadowOf(editor).clickMenuItem(R.id.action_delete)
        confirm()

        assertTrue(editor.isFinishing)
        assertFalse(stored("cars/$key").exists())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.txtNoCars).visibility)
    }

    @Test
    fun carViewShowsTitleOdometerMonthTotalAndLast20NewestFirst() {
        val main = signedInMain()
        val key = addCar(main)
        val monthStart = DateTime().withDayOfMonth(1).withTimeAtStartOfDay()
        // E1..E22 fall in the hours before this month, E23..E25 in its first hours; pushed newest first
        for (i in 25 downTo 1) seedExpense(key, "E$i", i.toDouble(), monthStart.plusHours(i - 23).millis)

        val listening = listeners()
        val view = openCarView(main)
        assertEquals("Honda - Civic (2015)", view.title)
        assertEquals("1000", view.findViewById<TextView>(R.id.txtOdometer).text.toString())
        // Only E23, E24 and E25 lie in this month, so the total is 23 + 24 + 25 = 72.
        assertEquals(72.0.format(), view.findViewById<TextView>(R.id.txtThisWeek).text.toString())
        val list = view.findViewById<RecyclerView>(R.id.rvCarExpenses)
        assertEquals(20, list.adapter!!.itemCount)
        assertEquals("E25", rowTitles(list).first())
        // Seeding ran from E25 down, so the last 20 inserted would be E20..E1; expecting E25..E6
        // means the 20 latest by timestamp are kept. Only laid-out rows are compared, against the
        // head of that list of the same length.
        assertEquals((25 downTo 6).map { "E$it" }.take(rowTitles(list).size), rowTitles(list))
        close(view)
        assertEquals(listening, listeners())
    }

    @Test
    fun updateOdometerFromCarViewDialog() {
        val main = signedInMain()
        val key = addCar(main)
        // The first tap on the odometer lands before the car's read arrives; the dialog taken
        // after idle and a second tap must show the stored 1000.
        val view = openCarView(main, loaded = false)
        view.findViewById<View>(R.id.layOdometer).performClick()
        idle()
        view.findViewById<View>(R.id.layOdometer).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val field = dialog.findViewById<EditText>(R.id.txtOdometer)!!
        assertEquals("1000", field.text.toString())
        field.setText("1500")
        confirm()

        // Whole numbers are stored as Long, so 1500 compares to 1500L.
        assertEquals(1500L, stored("cars/$key/odometer").value)
        assertEquals("1500", view.findViewById<TextView>(R.id.txtOdometer).text.toString())
    }

    @Test
    fun invalidOdometerWritesNoCar() {
        val main = signedInMain()
        main.findViewById<View>(R.id.btnNewCar).performClick()
        val editor = next(main, CarActivity::class.java)
        fillCar(editor, "Kia", "Rio", "2019", "12a")
        shadowOf(editor).clickMenuItem(R.id.action_save)
        idle()

        assertEquals(editor.getString(R.string.invalid_odometer), editor.findViewById<EditText>(R.id.txtOdometer).error)
        assertFalse(editor.isFinishing)
        // The whole cars node can be checked for absence because each test signs in as a new user
        // with no cars.
        assertFalse(stored("cars").exists())
    }
}
