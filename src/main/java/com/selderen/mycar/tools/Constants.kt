/*
 * Shared request codes, intent extra keys and one millisecond time span.
 */
package com.selderen.mycar.tools

object Constants {
    const val ACTIVITY_CAR_VIEW = 1001
    const val ACTIVITY_GOOGLE_SIGN_IN = 1003

    const val EXTRA_CAR_ID = "car_id"
    const val EXTRA_EXPENSE_ID = "expense_id"
    const val EXTRA_DATE_FROM = "date_from"
    const val EXTRA_DATE_TO = "date_to"

    /**
     * Equals 172,800,000 milliseconds, which still fits in an Int.
     */
    const val TWO_DAYS = 2 * 24 * 60 * 60 * 1000
}
