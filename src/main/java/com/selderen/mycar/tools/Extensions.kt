/*
 * Formats a Double to at most two decimals, in either the device locale or plain US style.
 */
package com.selderen.mycar.tools

import java.text.NumberFormat
import java.util.Locale

fun Double.format(grouping: Boolean = true): String {
    // Without grouping, the US locale keeps a dot separator, so 1234.567 becomes "1234.57".
    val format = NumberFormat.getNumberInstance(if (grouping) Locale.getDefault() else Locale.US)
    format.isGroupingUsed = grouping
    format.maximumFractionDigits = 2

    return format.format(this)
}
