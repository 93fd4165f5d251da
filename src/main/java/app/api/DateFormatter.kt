package app.api

import kotlinx.datetime.Month
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.ExperimentalTime
import kotlin.time.Instant

object DateFormatter {
    /** Formats an ISO instant as "day Month year" in the system time zone; returns the input unchanged if it cannot be parsed. */
    @OptIn(ExperimentalTime::class)
    fun formatDisplayDate(apiDate: String): String = try {
        // Parsing needs an ISO-8601 instant with "Z" or an offset; anything else throws.
        val instant = Instant.parse(apiDate)
        // The system zone can move the calendar day for instants near midnight UTC.
        val date = instant.toLocalDateTime(TimeZone.currentSystemDefault()).date
        val monthName = when (date.month) {
            Month.JANUARY -> "January"
            Month.FEBRUARY -> "February"
            Month.MARCH -> "March"
            Month.APRIL -> "April"
            Month.MAY -> "May"
            Month.JUNE -> "June"
            Month.JULY -> "July"
            Month.AUGUST -> "August"
            Month.SEPTEMBER -> "September"
            Month.OCTOBER -> "October"
            Month.NOVEMBER -> "November"
            Month.DECEMBER -> "December"
            else -> date.month.name
        }
        "${date.dayOfMonth} $monthName ${date.year}"
    } catch (e: Throwable) {
        // Throwable is caught, so any failure shows the raw API string instead.
        apiDate
    }
}
