/*
 * Binds one car's expense records from Firebase Realtime Database into a RecyclerView, one row per
 * expense. Before the superclass is built, the companion's createOptions picks the query: the
 * caller's if given, otherwise the car's expenses sorted by "timestamp" and cut to the last 20.
 * FirebaseUI feeds snapshots, decoded as CarExpense, to onBindViewHolder while the adapter is
 * listening. Tapping a row looks up that row's database key and opens CarExpenseActivity with the
 * expense key and carId as extras.
 */
package com.selderen.mycar.adapters

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.firebase.ui.database.FirebaseRecyclerAdapter
import com.firebase.ui.database.FirebaseRecyclerOptions
import com.google.firebase.database.Query
import com.selderen.mycar.R
import com.selderen.mycar.activities.CarExpenseActivity
import com.selderen.mycar.models.CarExpense
import com.selderen.mycar.repository.FirebaseDatabaseRepository
import com.selderen.mycar.tools.Constants
import kotlinx.android.synthetic.main.car_expense.view.*

class CarExpensesAdapter(private val carId: String, query: Query? = null) :
    FirebaseRecyclerAdapter<CarExpense, CarExpensesAdapter.ViewHolder>(createOptions(carId, query)) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.car_expense, parent, false)
        return ViewHolder(view)
    }

    // The odometer is nullable. When it is null the text is cleared and the view is hidden.
    // Otherwise the view is shown again, so a recycled row never keeps the visibility left by an
    // earlier item.
    override fun onBindViewHolder(holder: ViewHolder, position: Int, model: CarExpense) {
        holder.itemView.txtTitle.text = model.expense
        holder.itemView.txtAmount.text = model.amountAndDate()
        holder.itemView.txtOdometer.text = model.odometer?.toString()
        if (model.odometer == null) {
            holder.itemView.txtOdometer.visibility = View.GONE
        } else {
            holder.itemView.txtOdometer.visibility = View.VISIBLE
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener { v: View ->
                val context = v.context
                val intent = Intent(context, CarExpenseActivity::class.java)
                // adapterPosition is read when the click happens, not when the row is bound, so
                // getRef returns the key of the item the row shows now, even after inserts or
                // removals.
                val expenseRef = this@CarExpensesAdapter.getRef(adapterPosition)
                intent.putExtra(Constants.EXTRA_EXPENSE_ID, expenseRef.key)
                // carId comes from the constructor, not from the snapshot, so every row sends the
                // same car id.
                intent.putExtra(Constants.EXTRA_CAR_ID, carId)
                context.startActivity(intent)
            }
        }
    }

    companion object {
        fun createOptions(
            carId: String,
            query: Query?
        ): FirebaseRecyclerOptions<CarExpense> {
            // createOptions runs inside the superclass constructor call, so it can only use the
            // constructor's arguments and not instance state. With the default query, orderByChild
            // plus limitToLast(20) keeps the 20 largest timestamps in ascending order. The newest
            // expense therefore lands at the bottom of the list.
            return FirebaseRecyclerOptions.Builder<CarExpense>()
                .setQuery(
                    query ?: FirebaseDatabaseRepository.getInstance()
                        .getCarExpensesQuery(carId)
                        .orderByChild("timestamp")
                        .limitToLast(20),
                    CarExpense::class.java
                )
                .build()
        }
    }
}
