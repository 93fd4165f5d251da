/*
 * Uses a table of Bikram Sambat month lengths to find the AD date on which each BS year from 1971
 * to 2100 begins. Counting starts at the fixed 1970 new year and adds each whole year's day total
 * in turn, so one wrong month length shifts every later start date. Each start is stored as a pair
 * of CalendarDateRecord values, the AD date and BS 1 Baisakh. Weekdays are numbered Sunday 1 to
 * Saturday 7. Both maps are built lazily on first use.
 */
package calendar

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.number
import kotlinx.datetime.plus

/**
 * Bikram Sambat calendar facts: the length of each month of each year, and the AD date on which
 * each BS year begins (1 Baisakh 1970 BS = 13 April 1913 AD, a Sunday).
 */
object CalendarData {
    /**
     * Days in each month by BS year, indexed by month number (index 0 unused). Years after 2083
     * are the published projections.
     */
    val daysInMonthByYear: Map<Int, IntArray> = mapOf(
        1970 to intArrayOf(0, 31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
        1971 to intArrayOf(0, 31, 31, 32, 31, 32, 30, 30, 29, 30, 29, 30, 30),
        1972 to intArrayOf(0, 31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 31),
        1973 to intArrayOf(0, 30, 32, 31, 32, 31, 30, 30, 30, 29, 30, 29, 31),
        1974 to intArrayOf(0, 31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
        1975 to intArrayOf(0, 31, 31, 32, 32, 30, 31, 30, 29, 30, 29, 30, 30),
        1976 to intArrayOf(0, 31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 31),
        1977 to intArrayOf(0, 30, 32, 31, 32, 31, 30, 30, 30, 29, 30, 29, 31),
        1978 to intArrayOf(0, 31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
        1979 to intArrayOf(0, 31, 31, 32, 32, 31, 30, 30, 29, 30, 29, 30, 30),
        1980 to intArrayOf(0, 31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 31),
        1981 to intArrayOf(0, 31, 31, 31, 32, 31, 31, 29, 30, 30, 29, 30, 30),
        1982 to intArrayOf(0, 31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
        1983 to intArrayOf(0, 31, 31, 32, 32, 31, 30, 30, 29, 30, 29, 30, 30),
        1984 to intArrayOf(0, 31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 31),
        1985 to intArrayOf(0, 31, 31, 31, 32, 31, 31, 29, 30, 30, 29, 30, 30),
        1986 to intArrayOf(0, 31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
        1987 to intArrayOf(0, 31, 32, 31, 32, 31, 30, 30, 29, 30, 29, 30, 30),
        1988 to intArrayOf(0, 31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 31),
        1989 to intArrayOf(0, 31, 31, 31, 32, 31, 31, 30, 29, 30, 29, 30, 30),
        1990 to intArrayOf(0, 31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
        1991 to intArrayOf(0, 31, 32, 31, 32, 31, 30, 30, 29, 30, 29, 30, 30),
        1992 to intArrayOf(0, 31, 32, 31, 32, 31, 30, 30, 30, 29, 30, 29, 31),
        1993 to intArrayOf(0, 31, 31, 31, 32, 31, 31, 30, 29, 30, 29, 30, 30),
        1994 to intArrayOf(0, 31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
        1995 to intArrayOf(0, 31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 30),
        1996 to intArrayOf(0, 31, 32, 31, 32, 31, 30, 30, 30, 29, 30, 29, 31),
        1997 to intArrayOf(0, 31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
        1998 to intArrayOf(0, 31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
        1999 to intArrayOf(0, 31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 31),
        2000 to intArrayOf(0, 30, 32, 31, 32, 31, 30, 30, 30, 29, 30, 29, 31),
        2001 to intArrayOf(0, 31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
        2002 to intArrayOf(0, 31, 31, 32, 32, 31, 30, 30, 29, 30, 29, 30, 30),
        2003 to intArrayOf(0, 31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 31),
        2004 to intArrayOf(0, 30, 32, 31, 32, 31, 30, 30, 30, 29, 30, 29, 31),
        2005 to intArrayOf(0, 31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
        2006 to intArrayOf(0, 31, 31, 32, 32, 31, 30, 30, 29, 30, 29, 30, 30),
        2007 to intArrayOf(0, 31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 31),
        2008 to intArrayOf(0, 31, 31, 31, 32, 31, 31, 29, 30, 30, 29, 29, 31),
        2009 to intArrayOf(0, 31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
        2010 to intArrayOf(0, 31, 31, 32, 32, 31, 30, 30, 29, 30, 29, 30, 30),
        2011 to intArrayOf(0, 31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 31),
        2012 to intArrayOf(0, 31, 31, 31, 32, 31, 31, 29, 30, 30, 29, 30, 30),
        2013 to intArrayOf(0, 31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
        2014 to intArrayOf(0, 31, 31, 32, 32, 31, 30, 30, 29, 30, 29, 30, 30),
        2015 to intArrayOf(0, 31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 31),
        2016 to intArrayOf(0, 31, 31, 31, 32, 31, 31, 29, 30, 30, 29, 30, 30),
        2017 to intArrayOf(0, 31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
        2018 to intArrayOf(0, 31, 32, 31, 32, 31, 30, 30, 29, 30, 29, 30, 30),
        2019 to intArrayOf(0, 31, 32, 31, 32, 31, 30, 30, 30, 29, 30, 29, 31),
        2020 to intArrayOf(0, 31, 31, 31, 32, 31, 31, 30, 29, 30, 29, 30, 30),
        2021 to intArrayOf(0, 31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
        2022 to intArrayOf(0, 31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 30),
        2023 to intArrayOf(0, 31, 32, 31, 32, 31, 30, 30, 30, 29, 30, 29, 31),
        2024 to intArrayOf(0, 31, 31, 31, 32, 31, 31, 30, 29, 30, 29, 30, 30),
        2025 to intArrayOf(0, 31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
        2026 to intArrayOf(0, 31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 31),
        2027 to intArrayOf(0, 30, 32, 31, 32, 31, 30, 30, 30, 29, 30, 29, 31),
        2028 to intArrayOf(0, 31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
        2029 to intArrayOf(0, 31, 31, 32, 31, 32, 30, 30, 29, 30, 29, 30, 30),
        2030 to intArrayOf(0, 31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 31),
        2031 to intArrayOf(0, 30, 32, 31, 32, 31, 30, 30, 30, 29, 30, 29, 31),
        2032 to intArrayOf(0, 31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
        2033 to intArrayOf(0, 31, 31, 32, 32, 31, 30, 30, 29, 30, 29, 30, 30),
        2034 to intArrayOf(0, 31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 31),
        2035 to intArrayOf(0, 30, 32, 31, 32, 31, 31, 29, 30, 30, 29, 29, 31),
        2036 to intArrayOf(0, 31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
        2037 to intArrayOf(0, 31, 31, 32, 32, 31, 30, 30, 29, 30, 29, 30, 30),
        2038 to intArrayOf(0, 31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 31),
        2039 to intArrayOf(0, 31, 31, 31, 32, 31, 31, 29, 30, 30, 29, 30, 30),
        2040 to intArrayOf(0, 31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
        2041 to intArrayOf(0, 31, 31, 32, 32, 31, 30, 30, 29, 30, 29, 30, 30),
        2042 to intArrayOf(0, 31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 31),
        2043 to intArrayOf(0, 31, 31, 31, 32, 31, 31, 29, 30, 30, 29, 30, 30),
        2044 to intArrayOf(0, 31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
        2045 to intArrayOf(0, 31, 32, 31, 32, 31, 30, 30, 29, 30, 29, 30, 30),
        2046 to intArrayOf(0, 31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 31),
        2047 to intArrayOf(0, 31, 31, 31, 32, 31, 31, 30, 29, 30, 29, 30, 30),
        2048 to intArrayOf(0, 31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
        2049 to intArrayOf(0, 31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 30),
        2050 to intArrayOf(0, 31, 32, 31, 32, 31, 30, 30, 30, 29, 30, 29, 31),
        2051 to intArrayOf(0, 31, 31, 31, 32, 31, 31, 30, 29, 30, 29, 30, 30),
        2052 to intArrayOf(0, 31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
        2053 to intArrayOf(0, 31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 30),
        2054 to intArrayOf(0, 31, 32, 31, 32, 31, 30, 30, 30, 29, 30, 29, 31),
        2055 to intArrayOf(0, 31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
        2056 to intArrayOf(0, 31, 31, 32, 31, 32, 30, 30, 29, 30, 29, 30, 30),
        2057 to intArrayOf(0, 31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 31),
        2058 to intArrayOf(0, 30, 32, 31, 32, 31, 30, 30, 30, 29, 30, 29, 31),
        2059 to intArrayOf(0, 31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
        2060 to intArrayOf(0, 31, 31, 32, 32, 31, 30, 30, 29, 30, 29, 30, 30),
        2061 to intArrayOf(0, 31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 31),
        2062 to intArrayOf(0, 30, 32, 31, 32, 31, 31, 29, 30, 29, 30, 29, 31),
        2063 to intArrayOf(0, 31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
        2064 to intArrayOf(0, 31, 31, 32, 32, 31, 30, 30, 29, 30, 29, 30, 30),
        2065 to intArrayOf(0, 31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 31),
        2066 to intArrayOf(0, 31, 31, 31, 32, 31, 31, 29, 30, 30, 29, 29, 31),
        2067 to intArrayOf(0, 31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
        2068 to intArrayOf(0, 31, 31, 32, 32, 31, 30, 30, 29, 30, 29, 30, 30),
        2069 to intArrayOf(0, 31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 31),
        2070 to intArrayOf(0, 31, 31, 31, 32, 31, 31, 29, 30, 30, 29, 30, 30),
        2071 to intArrayOf(0, 31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
        2072 to intArrayOf(0, 31, 32, 31, 32, 31, 30, 30, 29, 30, 29, 30, 30),
        2073 to intArrayOf(0, 31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 31),
        2074 to intArrayOf(0, 31, 31, 31, 32, 31, 31, 30, 29, 30, 29, 30, 30),
        2075 to intArrayOf(0, 31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
        2076 to intArrayOf(0, 31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 30),
        2077 to intArrayOf(0, 31, 32, 31, 32, 31, 30, 30, 30, 29, 30, 29, 31),
        2078 to intArrayOf(0, 31, 31, 31, 32, 31, 31, 30, 29, 30, 29, 30, 30),
        2079 to intArrayOf(0, 31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
        2080 to intArrayOf(0, 31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 30),
        2081 to intArrayOf(0, 31, 32, 31, 32, 31, 30, 30, 30, 29, 30, 29, 31),
        2082 to intArrayOf(0, 31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
        2083 to intArrayOf(0, 31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
        2084 to intArrayOf(0, 31, 31, 32, 31, 31, 30, 30, 30, 29, 30, 30, 30),
        2085 to intArrayOf(0, 31, 32, 31, 32, 30, 31, 30, 30, 29, 30, 30, 30),
        2086 to intArrayOf(0, 30, 32, 31, 32, 31, 30, 30, 30, 29, 30, 30, 30),
        2087 to intArrayOf(0, 31, 31, 32, 31, 31, 31, 30, 30, 29, 30, 30, 30),
        2088 to intArrayOf(0, 30, 31, 32, 32, 30, 31, 30, 30, 29, 30, 30, 30),
        2089 to intArrayOf(0, 30, 32, 31, 32, 31, 30, 30, 30, 29, 30, 30, 30),
        2090 to intArrayOf(0, 30, 32, 31, 32, 31, 30, 30, 30, 29, 30, 30, 30),
        2091 to intArrayOf(0, 31, 31, 32, 32, 31, 30, 30, 29, 30, 29, 30, 30),
        2092 to intArrayOf(0, 31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 31),
        2093 to intArrayOf(0, 31, 31, 31, 32, 31, 31, 29, 30, 30, 29, 29, 31),
        2094 to intArrayOf(0, 31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
        2095 to intArrayOf(0, 31, 31, 32, 32, 31, 30, 30, 29, 30, 29, 30, 30),
        2096 to intArrayOf(0, 31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 31),
        2097 to intArrayOf(0, 31, 31, 31, 32, 31, 31, 29, 30, 30, 29, 30, 30),
        2098 to intArrayOf(0, 31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30),
        2099 to intArrayOf(0, 31, 31, 32, 32, 31, 30, 30, 29, 30, 29, 30, 30),
        2100 to intArrayOf(0, 31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 31),
    )

    /**
     * Keyed by AD year: the AD date in that year on which a BS year begins, paired with that BS
     * 1 Baisakh.
     */
    val recordsFrom1914: Map<Int, Pair<CalendarDateRecord, CalendarDateRecord>> by lazy {
        // This is the fixed start, 1 Baisakh 1970. Each step below moves it forward by the whole
        // previous BS year, so the years must be walked in ascending order.
        var ad = LocalDate(1913, 4, 13)
        (1971..2100).associate { bsYear ->
            ad = ad.plus(DatePeriod(days = daysInMonthByYear.getValue(bsYear - 1).sum()))
            // The months of BS 1970 sum to 365 days, so the first step gives 13 April 1914, a
            // Monday (weekday 2), stored under AD 1914 and paired with BS 1971. The last step, for
            // BS 2100, reads the lengths of 2099, so every year from 1970 to 2100 must be in the
            // table; a missing year makes getValue throw.
            ad.year to Pair(adRecord(ad), bsNewYear(bsYear, weekday(ad)))
        }
    }

    /**
     * The same pairs keyed by BS year.
     */
    val recordsFrom1971: Map<Int, Pair<CalendarDateRecord, CalendarDateRecord>> by lazy {
        // Re-keys the same pairs by BS year, 1971 to 2100. Reading this map forces recordsFrom1914
        // to be built first.
        recordsFrom1914.values.associateBy { it.second.year }
    }

    /**
     * isoDayNumber runs Monday 1 to Sunday 7. Taking it mod 7 and adding 1 gives Sunday 1, Monday
     * 2, up to Saturday 7, the numbering both kinds of record use.
     */
    private fun weekday(date: LocalDate): Int = date.dayOfWeek.isoDayNumber % 7 + 1

    /**
     * Describes the month around an AD date: its length, its first and last weekdays, and the week
     * row and week of year the date falls in.
     */
    private fun adRecord(date: LocalDate): CalendarDateRecord {
        val first = LocalDate(date.year, date.month, 1)
        // The month length is the gap in epoch days between the first of this month and the first
        // of the next, so February gives 28 or 29 without a table.
        val length = first.plus(DatePeriod(months = 1)).toEpochDays() - first.toEpochDays()
        // startWday is the weekday of the 1st; the last-day weekday and the week row are both
        // counted from it.
        val startWday = weekday(first)
        val yearStartWday = weekday(LocalDate(date.year, 1, 1))
        // For 13 April 1914: April has 30 days and starts on a Wednesday (4), so lastDayWeekday =
        // (4 + 30 - 2) % 7 + 1 = 5, a Thursday. weekOfMonth counts plain 7-day blocks from the
        // 1st, giving (13 - 1) / 7 + 1 = 2. weekRowOfMonth counts Sunday-first rows, giving (13 +
        // 4 - 2) / 7 + 1 = 3. With dayOfYear 103 and 1 January on a Thursday (5), weekOfYear =
        // (103 + 5 - 2) / 7 + 1 = 16. calendarType is 1 here and 2 in bsNewYear.
        return CalendarDateRecord(
            year = date.year,
            month = date.month.number,
            day = date.day,
            calendarType = 1,
            monthStartWeekday = startWday,
            lastDayWeekday = (startWday + length.toInt() - 2) % 7 + 1,
            daysInMonth = length.toInt(),
            weekOfMonth = (date.day - 1) / 7 + 1,
            dayOfWeek = weekday(date),
            dayOfYear = date.dayOfYear,
            weekRowOfMonth = (date.day + startWday - 2) / 7 + 1,
            weekOfYear = (date.dayOfYear + yearStartWday - 2) / 7 + 1,
        )
    }

    /**
     * Builds the record for 1 Baisakh of a BS year. The weekday is passed in from the matching AD
     * date, because the table holds only month lengths.
     */
    private fun bsNewYear(year: Int, wday: Int): CalendarDateRecord {
        // Index 1 is Baisakh, and a year absent from the table throws NoSuchElementException.
        val length = daysInMonthByYear.getValue(year)[1]
        // The date is always the first day, so the day, week and day-of-year counters are all 1.
        // For BS 1971, which starts on a Monday (2) with a 31-day Baisakh, lastDayWeekday = (2 +
        // 31 - 2) % 7 + 1 = 4, a Wednesday.
        return CalendarDateRecord(
            year = year,
            month = 1,
            day = 1,
            calendarType = 2,
            monthStartWeekday = wday,
            lastDayWeekday = (wday + length - 2) % 7 + 1,
            daysInMonth = length,
            weekOfMonth = 1,
            dayOfWeek = wday,
            dayOfYear = 1,
            weekRowOfMonth = 1,
            weekOfYear = 1,
        )
    }
}
