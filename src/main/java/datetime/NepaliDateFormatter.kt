@file:OptIn(ExperimentalTime::class)

package datetime

import app.calendar.DateFacade
import calendar.DateFormat
import calendar.FormatConfig
import calendar.Language
import calendar.NameStyle
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.number
import kotlinx.datetime.toLocalDateTime
import kotlin.time.ExperimentalTime
import kotlin.time.Instant

// Nepali date formatting.
// Defaults to Asia/Kathmandu. [format] accepts an optional Java SimpleDateFormat-style
// [pattern] (yyyy MMM MM EEE dd d HH hh mm ss Aa A a) or, when [useDefaultOptions] is true,
// delegates to [DateFacade.formatDateTime] in Nepali/full.
object NepaliDateFormatter {

    private val DEFAULT_OPTIONS =
        FormatConfig(Language.NEPALI, DateFormat.FULL, NameStyle.FULL, NameStyle.FULL)

    // Canonical Nepal zone.
    private val KATHMANDU_ZONE = TimeZone.of("Asia/Kathmandu")

    private val MONTH_NAMES = arrayOf(
        "Jan", "Feb", "Mar", "Apr", "May", "Jun",
        "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
    )

    /**
     * Indexed by dayOfWeek.ordinal, so the first constant of that enum must be the one meant as "Mon".
     */
    private val WEEKDAY_NAMES = arrayOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

    // Supported pattern tokens, ordered so a longer token is tried before its prefix (e.g. "dd" before "d").
    private val FORMAT_TOKENS = arrayOf(
        "yyyy", "MMM", "MM", "EEE", "dd", "d", "HH", "hh", "mm", "ss", "Aa", "A", "a"
    )

    // Formats an ISO-8601 UTC string for display, in Asia/Kathmandu.
    // @param dateString ISO-8601 instant (e.g. "2026-07-23T06:15:30Z").
    // @param pattern Java-style pattern applied when useDefaultOptions == false.
    // @param useDefaultOptions Use the library's default Nepali/full format instead of [pattern].
    fun format(
        dateString: String?,
        pattern: String,
        useDefaultOptions: Boolean = false
    ): String {
        // Null or empty input gives "", but a string that fails to parse gives "Invalid Date".
        if (dateString.isNullOrEmpty()) return ""
        return try {
            if (useDefaultOptions) {
                val dt = DateFacade.parseDateTime(dateString)
                DateFacade.formatDateTime(dt, DEFAULT_OPTIONS)
            } else {
                // Instant.parse needs a zone designator such as "Z" or an offset; without one it
                // throws and the caller gets "Invalid Date".
                formatPattern(Instant.parse(dateString).toLocalDateTime(KATHMANDU_ZONE), pattern)
            }
        } catch (e: Exception) {
            "Invalid Date"
        }
    }

    // Renders [date] using a simple, locale-independent subset of Java SimpleDateFormat tokens.
    private fun formatPattern(date: LocalDateTime, pattern: String): String {
        val out = StringBuilder(pattern.length + 8)
        var i = 0
        while (i < pattern.length) {
            // There is no quoting, so letters in literal text are still replaced when they match a
            // token. For example, "dd d" with day 5 gives "05 5". A lone "M" or "y" matches no
            // token and is copied as written.
            val token = FORMAT_TOKENS.firstOrNull { pattern.regionMatches(i, it, 0, it.length) }
            if (token != null) {
                out.append(formatToken(token, date))
                i += token.length
            } else {
                out.append(pattern[i])
                i++
            }
        }
        return out.toString()
    }

    /**
     * "MMM" reads month.number as 1-based (1..12). An out-of-range index throws and surfaces as "Invalid
     * Date".
     */
    private fun formatToken(token: String, date: LocalDateTime): String = when (token) {
        "yyyy" -> date.year.toString()
        "MM" -> date.month.number.toString().padStart(2, '0')
        "MMM" -> MONTH_NAMES[date.month.number - 1]
        "dd" -> date.day.toString().padStart(2, '0')
        "d" -> date.day.toString()
        "HH" -> date.hour.toString().padStart(2, '0')
        "hh" -> to12Hour(date.hour).toString().padStart(2, '0')
        "mm" -> date.minute.toString().padStart(2, '0')
        "ss" -> date.second.toString().padStart(2, '0')
        "EEE" -> WEEKDAY_NAMES[date.dayOfWeek.ordinal]
        "A" -> if (date.hour < 12) "AM" else "PM"
        "Aa" -> if (date.hour < 12) "Am" else "Pm"
        "a" -> if (date.hour < 12) "am" else "pm"
        else -> ""
    }

    /**
     * 0 -> 12, 12 -> 12, 13 -> 1, 23 -> 11.
     */
    private fun to12Hour(hour24: Int): Int {
        val hour = hour24 % 12
        return if (hour == 0) 12 else hour
    }
}
