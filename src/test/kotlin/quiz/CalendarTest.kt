/*
 * Checks Gregorian to Bikram Sambat conversion through DateFacade, and the formatting of UTC
 * timestamps in Nepal time through NepaliDateFormatter, without a server or Koin. Conversion
 * results are compared as lists of fields, so a failure shows them all at once.
 */
package quiz

import app.calendar.DateFacade
import datetime.NepaliDateFormatter
import kotlin.test.Test
import kotlin.test.assertEquals

/** Dates as the test screens show them: Gregorian to Bikram Sambat, in Nepal time. */
class CalendarTest {
    @Test
    fun gregorianDatesConvertToBikramSambatAndFormatInNepalTime() {
        // 1 Baisakh 2081 BS fell on Saturday 13 April 2024; the day before closed 2080 BS.
        val newYear = DateFacade.convertAdToBs(2024, 4, 13)
        assertEquals(listOf(2081, 1, 1, 7), listOf(newYear.year, newYear.month, newYear.day, newYear.dayOfWeek))
        val eve = DateFacade.convertAdToBs(2024, 4, 12)
        assertEquals(listOf(2080, 12, 30, 6), listOf(eve.year, eve.month, eve.day, eve.dayOfWeek))
        val earlier = DateFacade.convertAdToBs(1943, 4, 14)
        assertEquals(listOf(2000, 1, 1), listOf(earlier.year, earlier.month, earlier.day))

        // 06:15 UTC is 12:00 in Kathmandu (UTC+05:45).
        assertEquals("13 Apr 2024, 12:00 Pm", NepaliDateFormatter.format("2024-04-13T06:15:00Z", "dd MMM yyyy, hh:mm Aa"))
        // With useDefaultOptions, the empty pattern gives way to the formatter's default layout in
        // Devanagari.
        assertEquals("बैशाख १ - दिउँसो १२ : ०० बजे", NepaliDateFormatter.format("2024-04-13T06:15:00Z", "", useDefaultOptions = true))
    }
}
