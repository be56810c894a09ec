/*
 * Lists cars from whatever query the caller passes, with no default, and shows odometer, make,
 * model and year on each row. Every row has two tap targets. The edit button opens CarActivity,
 * and a tap anywhere else on the row opens CarViewActivity. Both resolve the row's database key
 * through getRef at click time and send it as EXTRA_CAR_ID.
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
import com.selderen.mycar.activities.CarActivity
import com.selderen.mycar.activities.CarViewActivity
import com.selderen.mycar.models.Car
import com.selderen.mycar.tools.Constants
import kotlinx.android.synthetic.main.car.view.*

class CarsAdapter(ref: Query) :
    FirebaseRecyclerAdapter<Car, CarsAdapter.ViewHolder>(createOptions(ref)) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.car, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int, model: Car) {
        holder.itemView.txtOdometer.text = model.odometer.toString()
        holder.itemView.txtMake.text = model.make
        holder.itemView.txtModel.text = model.model
        holder.itemView.txtYear.text = model.year
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            // The button has its own click listener, so it takes its taps itself. Tapping edit
            // opens only CarActivity and never also fires the row listener below.
            itemView.btnEdit.setOnClickListener { v: View ->
                val context = v.context
                val carRef = this@CarsAdapter.getRef(adapterPosition)
                val intent = Intent(context, CarActivity::class.java)
                intent.putExtra(Constants.EXTRA_CAR_ID, carRef.key)
                context.startActivity(intent)
            }
            itemView.setOnClickListener { v: View ->
                val context = v.context
                val carRef = this@CarsAdapter.getRef(adapterPosition)
                val intent = Intent(context, CarViewActivity::class.java)
                intent.putExtra(Constants.EXTRA_CAR_ID, carRef.key)
                context.startActivity(intent)
            }
        }
    }

    companion object {
        /**
         * The query is passed through as given, with no ordering or limit added, so the caller
         * controls sorting and size.
         */
        fun createOptions(ref: Query): FirebaseRecyclerOptions<Car> {
            return FirebaseRecyclerOptions.Builder<Car>()
                .setQuery(ref, Car::class.java)
                .build()
        }
    }
}
