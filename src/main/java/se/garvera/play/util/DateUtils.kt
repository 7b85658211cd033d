package se.garvera.play.util

import android.text.format.DateUtils
import java.util.Calendar
import java.util.Calendar.DAY_OF_MONTH
import java.util.Calendar.MONTH
import java.util.Calendar.YEAR
import java.util.Date

/**
 * Helper function on Date extension that returns true if date
 * is in future that is more than one day from now()
 */
fun Date.isMoreThanOneDayAhead() = this.time - Date().time > DateUtils.DAY_IN_MILLIS

/**
 * Helper function on Date extension that returns true if date
 * is in future date
 */
fun Date.isFutureDate(): Boolean {
  // Calendar fields are read in the default time zone, so this compares calendar days, not
  // instants; a later hour on today's date returns false.
  val calendarDate = Calendar.getInstance().apply { time = this@isFutureDate }
  val today = Calendar.getInstance().apply { time = Date() }

  val yearEqual = calendarDate[YEAR] == today[YEAR]
  val monthEqual = calendarDate[MONTH] == today[MONTH]
  val dayIsAfter = calendarDate[DAY_OF_MONTH] > today[DAY_OF_MONTH]
  val monthIsAfter = calendarDate[MONTH] > today[MONTH]
  val yearIsAfter = calendarDate[YEAR] > today[YEAR]

  // Checked from year down, so a date next month with a smaller day of month is still true through
  // monthIsAfter.
  return (yearEqual && monthEqual && dayIsAfter) || (yearEqual && monthIsAfter) || yearIsAfter
}

/**
 * Helper function on Date extension that returns true if date
 * falls on todays date
 */
fun Date.isToday() = isSameDay(this, Date())

/**
 * Helper function that returns true if both dates
 * fall on the same calendar day
 */
fun isSameDay(date1: Date, date2: Date): Boolean {
  // Both dates resolve in the default time zone; two instants one second apart across local
  // midnight give false.
  val cal1 = Calendar.getInstance().apply { time = date1 }
  val cal2 = Calendar.getInstance().apply { time = date2 }

  val yearEqual = cal1[YEAR] == cal2[YEAR]
  val monthEqual = cal1[MONTH] == cal2[MONTH]
  val dayEqual = cal1[DAY_OF_MONTH] == cal2[DAY_OF_MONTH]

  return yearEqual && monthEqual && dayEqual
}
