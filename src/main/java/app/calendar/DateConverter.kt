/*
 * Converts an AD date to a BS date record by walking forward from a known anchor pair.
 * convertAdToBs checks coarse bounds and takes an AD anchor with its matching BS record from
 * newYearAnchors. It then counts the days between the anchor and the target and advances every BS
 * field one day at a time, reloading the month length from daysInMonth at each rollover.
 */
package app.calendar

import calendar.CalendarData
import calendar.CalendarDateRecord
import kotlinx.datetime.LocalDate
import kotlinx.datetime.daysUntil

object DateConverter {
    private val minAdYear = DateDefaults.adYearRange.first
    private val maxAdYear = DateDefaults.adYearRange.last
    private val minBsYear = DateDefaults.bsYearRange.first
    private val maxBsYear = DateDefaults.bsYearRange.last

    /**
     * getValue throws NoSuchElementException when the year has no table entry, and the month
     * indexes that year's list as given.
     */
    fun daysInMonth(year: Int, month: Int): Int = CalendarData.daysInMonthByYear.getValue(year)[month]

    fun convertAdToBs(year: Int, month: Int, day: Int): CalendarDateRecord {
        if (!isInRange(year, month, day)) {
            throw IllegalArgumentException("Out of Range: English year $year is out of range to convert.")
        }

        // adAnchor is the AD anchor date, bsAnchor the BS date it corresponds to
        val (adAnchor, bsAnchor) = newYearAnchors(year, false)
        val daysDiff = daysBetween(
            LocalDate(adAnchor.year, adAnchor.month, adAnchor.day),
            LocalDate(year, month, day),
        )

        var (bsYear, bsMonth, bsDay) = Triple(bsAnchor.year, bsAnchor.month, bsAnchor.day)
        var bsWday = bsAnchor.dayOfWeek
        var bsDayOfYear = bsAnchor.dayOfYear
        var bsWeekOfYear = bsAnchor.weekOfYear
        var bsWeekRow = bsAnchor.weekRowOfMonth
        var startWday = bsAnchor.monthStartWeekday
        var endWday = bsAnchor.lastDayWeekday
        var monthDays = daysInMonth(bsYear, bsMonth)

        // Walk forward one day at a time from the BS anchor
        repeat(daysDiff) {
            bsDay++
            bsDayOfYear++
            if (++bsWday > 7) {
                bsWday = 1
                bsWeekOfYear++
                bsWeekRow++
            }
            if (bsDay > monthDays) {
                bsMonth++
                bsDay = 1
                // A new year restarts day-of-year and week-of-year while the weekday keeps
                // running.
                if (bsMonth > 12) {
                    bsYear++
                    bsMonth = 1
                    bsDayOfYear = 1
                    bsWeekOfYear = 1
                }
                bsWeekRow = 1
                monthDays = daysInMonth(bsYear, bsMonth)
                startWday = bsWday
            }
            // With bsWday 3, 31 days and bsDay 10, (3 + 21) % 7 = 3 is the last day's weekday, and
            // a remainder of 0 stands for 7.
            endWday = (bsWday + (monthDays - bsDay)) % 7
            if (endWday == 0) {
                endWday = 7
            }
        }
        // Day 15 gives 14 / 7 + 1 = 3.
        val weekOfMonth = (bsDay - 1) / 7 + 1

        return CalendarDateRecord(
            year = bsYear,
            month = bsMonth,
            day = bsDay,
            calendarType = 2,
            monthStartWeekday = startWday,
            lastDayWeekday = endWday,
            daysInMonth = monthDays,
            weekOfMonth = weekOfMonth,
            dayOfWeek = bsWday,
            dayOfYear = bsDayOfYear,
            weekRowOfMonth = bsWeekRow,
            weekOfYear = bsWeekOfYear,
        )
    }

    /**
     * Looks up the entry under year - 1, and either half falls back to the DateDefaults anchors
     * when the entry is null.
     */
    private fun newYearAnchors(year: Int, useRecordsFrom1971: Boolean): Pair<CalendarDateRecord, CalendarDateRecord> {
        val entry = if (useRecordsFrom1971) {
            CalendarData.recordsFrom1971[year - 1]
        } else {
            CalendarData.recordsFrom1914[year - 1]
        }
        return Pair(entry?.first ?: DateDefaults.epochDate, entry?.second ?: DateDefaults.minDate)
    }

    private fun daysBetween(from: LocalDate, to: LocalDate): Int = from.daysUntil(to)

    /**
     * Day 31 passes for any month, and an impossible date such as February 30 is then rejected
     * when LocalDate is built.
     */
    private fun isInRange(year: Int, month: Int, day: Int): Boolean =
        year in minAdYear..maxAdYear && month in 1..<13 && day in 1..<32
}
