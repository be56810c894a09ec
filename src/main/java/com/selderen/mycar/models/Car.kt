/*
 * Holds a car's make, model, year and odometer, and formats a display title.
 */
package com.selderen.mycar.models

class Car {
    var make: String? = null
    var model: String? = null
    var year:String? = null
    var odometer: Int = 0

    fun carTitle(): String {
        return "%s - %s (%s)".format(make, model, year)
    }
}
