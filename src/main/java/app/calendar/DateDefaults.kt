/*
 * Supplies the year bounds and the fixed anchor records that DateConverter falls back on. The
 * first year of each range seeds a fallback anchor: epochDate is an AD date in the first AD year
 * and minDate is the first day of the first BS year. newYearAnchors pairs the two whenever
 * CalendarData has no record for a year.
 */
package app.calendar

import calendar.CalendarDateRecord
import calendar.DateFormat
import calendar.FormatConfig
import calendar.NameStyle

internal object DateDefaults {
    private val defaultConfig = FormatConfig()
    private val shortConfig = FormatConfig(monthNameStyle = NameStyle.SHORT)
    private val defaultStyle = DateFormat.SHORT_YMD

    /**
     * Both ranges are inclusive, and DateConverter takes first and last of each as its minimum and
     * maximum years, though only the AD bounds reach its range check.
     */
    val adYearRange = 1913..2043
    val bsYearRange = 1970..2100

    /**
     * newYearAnchors uses this as the fallback BS anchor when a year has no record. Its weekday
     * fields use the same 1..7 range as the converter.
     */
    val minDate = CalendarDateRecord(
        year = bsYearRange.first,
        month = 1,
        day = 1,
        calendarType = 2,
        monthStartWeekday = 1,
        lastDayWeekday = 3,
        daysInMonth = 31,
        weekOfMonth = 1,
        dayOfWeek = 1,
        dayOfYear = 1,
        weekRowOfMonth = 1,
        weekOfYear = 1,
    )

    private val maxDate = CalendarDateRecord(
        year = bsYearRange.last,
        month = 12,
        day = 31,
        calendarType = 2,
        monthStartWeekday = 2,
        lastDayWeekday = 4,
        daysInMonth = 31,
        weekOfMonth = 5,
        dayOfWeek = 4,
        dayOfYear = 366,
        weekRowOfMonth = 5,
        weekOfYear = 53,
    )

    // AD counterpart of minDate
    val epochDate = CalendarDateRecord(
        year = adYearRange.first,
        month = 4,
        day = 13,
        calendarType = 1,
        monthStartWeekday = 3,
        lastDayWeekday = 4,
        daysInMonth = 30,
        weekOfMonth = 2,
        dayOfWeek = 1,
        dayOfYear = 103,
        weekRowOfMonth = 3,
        weekOfYear = 16,
    )
}
