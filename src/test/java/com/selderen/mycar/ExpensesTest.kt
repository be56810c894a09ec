/*
 * Exercises the expense editor, reached from the car view, and the date-range screen, reached from
 * the car's month total. Saves go through fill, which sets every field, taps save and lets the
 * main looper run; each result is then read back from the database under the current user. The
 * tests cover an odometer that only moves forward, a rejected amount that writes nothing, and a
 * range that keeps both end days and drops rows a minute outside them.
 */
package com.selderen.mycar

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selderen.mycar.activities.CarExpenseActivity
import com.selderen.mycar.activities.ExpensesViewActivity
import com.selderen.mycar.tools.format
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class ExpensesTest : RobolectricTest() {
    @Test
    fun addEditAndDeleteExpenseMovingOdometerOnlyForward() {
        val main = signedInMain()
        val key = addCar(main)
        val view = openCarView(main)

        view.findViewById<View>(R.id.btnNewExpense).performClick()
        val editor = next(view, CarExpenseActivity::class.java)
        fill(editor, "Fuel", "45.5", "1200", updateOdometer = true)
        assertTrue(editor.isFinishing)
        val expenseKey = stored("cars/$key/expenses").children.single().key!!
        assertEquals(45.5, stored("cars/$key/expenses/$expenseKey/amount").getValue(Double::class.java))
        // The car was added at 1000 km, so 1200 with the box checked moves it forward.
        assertEquals(1200L, stored("cars/$key/odometer").value)

        val list = view.findViewById<RecyclerView>(R.id.rvCarExpenses)
        assertEquals(listOf("Fuel"), rowTitles(list))
        val listening = listeners()
        list.getChildAt(0).performClick()
        // Opened before its read arrives, so the date tap and save below come first; after idle
        // the amount must still read the stored 45.5.
        val edit = next(view, CarExpenseActivity::class.java, loaded = false)
        edit.findViewById<View>(R.id.layDate).performClick()
        shadowOf(edit).clickMenuItem(R.id.action_save)
        idle()
        assertEquals("45.5", edit.findViewById<EditText>(R.id.txtAmount).text.toString())
        fill(edit, "Fuel", "50", "1100", updateOdometer = true)
        assertEquals(1100L, stored("cars/$key/expenses/$expenseKey/odometer").value)
        // 1100 is below the car's 1200, so the expense keeps 1100 while the car's odometer must
        // stay at 1200.
        assertEquals(1200L, stored("cars/$key/odometer").value)
        close(edit)
        // Closing the editor must return the database's listener count to where it was before the
        // row was tapped.
        assertEquals(listening, listeners())

        list.getChildAt(0).performClick()
        val delete = next(view, CarExpenseActivity::class.java)
        shadowOf(delete).clickMenuItem(R.id.action_delete)
        confirm()
        assertTrue(delete.isFinishing)
        // Empty maps are not stored, so removing the only expense leaves no expenses node at all.
        assertFalse(stored("cars/$key/expenses").exists())
    }

    @Test
    fun badAmountWritesNoExpense() {
        val main = signedInMain()
        val key = addCar(main)
        val view = openCarView(main)
        view.findViewById<View>(R.id.btnNewExpense).performClick()
        val editor = next(view, CarExpenseActivity::class.java)
        fill(editor, "Fuel", "4,5x", "1200", updateOdometer = true)

        assertEquals(editor.getString(R.string.invalid_amount), editor.findViewById<EditText>(R.id.txtAmount).error)
        assertFalse(editor.isFinishing)
        assertFalse(stored("cars/$key/expenses").exists())
        // Nothing is written even with the odometer box checked, so the car stays at 1000.
        assertEquals(1000L, stored("cars/$key/odometer").value)
    }

    @Test
    fun dateRangeListsAndTotalsBothEndsAndNothingOutside() {
        val main = signedInMain()
        val key = addCar(main)
        // The amounts are powers of two, so the total names exactly which rows were counted: 1 + 2
        // = 3, while letting in the row a minute before or after would give 7 or 11.
        seedExpense(key, "first day", 1.0, DateTime(2026, 3, 1, 0, 0).millis)
        seedExpense(key, "last day", 2.0, DateTime(2026, 3, 31, 0, 0).millis)
        seedExpense(key, "before", 4.0, DateTime(2026, 2, 28, 23, 59).millis)
        seedExpense(key, "after", 8.0, DateTime(2026, 3, 31, 0, 1).millis)

        val view = openCarView(main)
        view.findViewById<View>(R.id.layThisMonth).performClick()
        val range = next(view, ExpensesViewActivity::class.java)
        pickDate(range, R.id.layDateFrom, 2026, 3, 1)
        pickDate(range, R.id.layDateTo, 2026, 3, 31)

        assertEquals("01 Mar 2026", range.findViewById<TextView>(R.id.txtDateFrom).text.toString())
        assertEquals(range.getString(R.string.total, 3.0.format()), range.findViewById<TextView>(R.id.txtRangeTotal).text.toString())
        // The test expects the range to end at the To day's midnight: the row at exactly that
        // instant is kept and the one a minute later is not. Rows run newest first.
        assertEquals(listOf("last day", "first day"), rowTitles(range.findViewById(R.id.rvCarExpenses)))
    }

    private fun pickDate(screen: ExpensesViewActivity, field: Int, year: Int, month: Int, day: Int) {
        screen.findViewById<View>(field).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePickerDialog months are zero-based, hence month - 1.
        picker.updateDate(year, month - 1, day)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun fill(editor: CarExpenseActivity, expense: String, amount: String, odometer: String, updateOdometer: Boolean) {
        editor.findViewById<EditText>(R.id.txtExpense).setText(expense)
        editor.findViewById<EditText>(R.id.txtAmount).setText(amount)
        editor.findViewById<EditText>(R.id.txtOdometer).setText(odometer)
        editor.findViewById<CheckBox>(R.id.chkUpdateOdometer).isChecked = updateOdometer
        shadowOf(editor).clickMenuItem(R.id.action_save)
        idle()
    }
}
