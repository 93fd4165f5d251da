/*
 * Formats BS date records as localized text and parses ISO instants into BS date-time records.
 * Conversion and month lengths come from DateConverter. formatDateTime checks the record's month
 * and day against those lengths before formatDate picks names from the configured language and
 * lays out one DateFormat pattern.
 */
@file:OptIn(ExperimentalTime::class)

package app.calendar

import calendar.CalendarDateRecord
import calendar.DateFormat
import calendar.DateTimeRecord
import calendar.FormatConfig
import calendar.Language
import calendar.NameStyle
import calendar.TimeOfDay
import kotlinx.datetime.TimeZone
import kotlinx.datetime.number
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlin.time.Instant

class NepaliDateFormatter(
    private val config: FormatConfig = FormatConfig(),
) {
    /**
     * parseDateTime reads each parsed instant as local time in this zone before converting its
     * date.
     */
    private val zone = TimeZone.of("Asia/Kathmandu")
    private val now = Clock.System.now().toLocalDateTime(zone)

    private val devanagariDigits = charArrayOf(
        '०', '१', '२', '३', '४', '५', '६', '७', '८', '९',
    )
    private val digitMap = mapOf(
        '०' to '0',
        '१' to '1',
        '२' to '2',
        '३' to '3',
        '४' to '4',
        '५' to '5',
        '६' to '6',
        '७' to '7',
        '८' to '8',
        '९' to '9',
    )

    fun convertAdToBs(year: Int, month: Int, day: Int): CalendarDateRecord = DateConverter.convertAdToBs(year, month, day)

    fun daysInMonth(year: Int, month: Int): Int = DateConverter.daysInMonth(year, month)

    fun formatDate(
        year: Int,
        month: Int,
        day: Int,
        weekday: Int,
        time: TimeOfDay,
        config: FormatConfig,
    ): String {
        // The three named formats show the day unpadded, while every other format pads it, so 5
        // becomes 05 before localization.
        val usesWeekdayName = config.dateFormat in listOf(DateFormat.FULL, DateFormat.LONG, DateFormat.MEDIUM)
        // weekday and month are 1-based, so a value of 1 picks the first entry of each name list.
        val weekdaySet = config.language.weekdayNames[weekday - 1]
        val monthSet = config.language.monthNames[month - 1]

        val weekdayName = when (config.nameStyle) {
            NameStyle.FULL -> weekdaySet.full
            NameStyle.MEDIUM -> weekdaySet.medium
            NameStyle.SHORT -> weekdaySet.short
        }
        val monthName = if (config.monthNameStyle == NameStyle.SHORT) monthSet.short else monthSet.full
        val dayText = localizeDigits(if (usesWeekdayName) day.toString() else day.toString().padStart(2, '0'), config.language)
        val monthText = localizeDigits(month.toString().padStart(2, '0'), config.language)
        val yearText = localizeDigits(year.toString(), config.language)
        // This keeps the last two characters of the localized year, so 2081 gives 81 in the chosen
        // digits.
        val shortYear = yearText.takeLast(2)

        return when (config.dateFormat) {
            // FULL embeds DateFacade's 12-hour time text, which uses Devanagari digits whatever
            // the language.
            DateFormat.FULL -> "$monthName $dayText - ${DateFacade.formatTime(time, true)} बजे"
            DateFormat.LONG -> "$monthName $dayText, $yearText"
            DateFormat.MEDIUM -> "$yearText $monthName $dayText"
            DateFormat.SHORT_MDY -> "$monthText/$dayText/$yearText"
            DateFormat.SHORT_YMD -> "$yearText/$monthText/$dayText"
            DateFormat.COMPACT_MDY -> "$monthText/$dayText/$shortYear"
            DateFormat.COMPACT_YMD -> "$shortYear/$monthText/$dayText"
        }
    }

    fun formatDateTime(
        date: CalendarDateRecord,
        time: TimeOfDay,
        config: FormatConfig,
    ): String {
        // Throws IllegalArgumentException before any formatting when the month or day lies outside
        // the BS month's bounds.
        validateDate(date.year, date.month, date.day)
        return formatDate(date.year, date.month, date.day, date.dayOfWeek, time, config)
    }

    fun parseDateTime(s: String): DateTimeRecord {
        // Instant.parse needs an ISO-8601 instant with an offset or Z and throws on anything else.
        val local = Instant.parse(s).toLocalDateTime(zone)
        return DateTimeRecord(
            date = DateFacade.convertAdToBs(local.year, local.month.number, local.day),
            time = TimeOfDay(
                hour = local.hour,
                minute = local.minute,
                second = local.second,
                nanosecond = local.nanosecond,
            ),
        )
    }

    private fun validateDate(year: Int, month: Int, day: Int) {
        require(month in 1..12) { "Invalid month value: $month. Must be between 1 and 12." }
        val maxDay = daysInMonth(year, month)
        require(day in 1..maxDay) { "Invalid day value: $day. Must be between 1 and $maxDay for month $month." }
    }

    fun localizeDigits(s: String, language: Language): String = if (language == Language.ENGLISH) s else toDevanagariDigits(s)

    fun toNepaliDigits(s: String): String = toDevanagariDigits(s)

    /**
     * Maps each ASCII digit by its offset from '0' and copies every other character, so "12:30"
     * keeps its colon.
     */
    private fun toDevanagariDigits(s: String): String = buildString(s.length) {
        s.forEach { char ->
            append(
                if (char in '0'..'9') devanagariDigits[char - '0'] else char,
            )
        }
    }
}
