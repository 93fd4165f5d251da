/*
 * Static entry point that forwards conversion, formatting and parsing to one shared
 * NepaliDateFormatter and builds time text itself, always with Devanagari digits.
 */
package app.calendar

import calendar.CalendarDateRecord
import calendar.DateTimeRecord
import calendar.FormatConfig
import calendar.TimeOfDay

object DateFacade {
    private val formatter = NepaliDateFormatter()

    fun convertAdToBs(year: Int, month: Int, day: Int): CalendarDateRecord = formatter.convertAdToBs(year, month, day)

    fun formatDateTime(
        record: DateTimeRecord,
        config: FormatConfig,
    ): String = formatter.formatDateTime(record.date, record.time, config)

    fun formatTime(time: TimeOfDay, twelveHour: Boolean): String {
        val hour24 = time.hour
        // The period marker is chosen by the 24-hour value, with bands 3–11, 12–16 and 17–19, and
        // every other hour, including 0–2 and 20–23, taking the last marker.
        val marker = when (hour24) {
            in 3..<12 -> "बिहान"
            in 12..<17 -> "दिउँसो"
            in 17..<20 -> "साँझ"
            else -> "राति"
        }
        // In 12-hour mode 13 becomes 1 and 0 becomes 12 while 12 stays 12, and minutes are padded
        // to two digits before digit conversion.
        val displayed = if (twelveHour && time.hour > 12) time.hour - 12 else time.hour
        val hourText = if (twelveHour && time.hour == 0) 12 else displayed
        return if (twelveHour) {
            "$marker ${hourText.toString().toNepaliDigits()} : ${time.minute.toString().padStart(2, '0').toNepaliDigits()}"
        } else {
            "${hourText.toString().toNepaliDigits()} : ${time.minute.toString().padStart(2, '0').toNepaliDigits()}"
        }
    }

    fun parseDateTime(s: String): DateTimeRecord = formatter.parseDateTime(s)

    fun String.toNepaliDigits(): String = formatter.toNepaliDigits(this)
}
