/*
 * Holds a "later" time value and a "rated" flag.
 */
package com.selderen.mycar.models

class RatedModel {
    var later: Long = 0
    var rated = false
}
