package calendar

/**
 * One calendar date with its week facts. calendarType 1 = AD, 2 = BS; weekdays run 1 (Sunday) to 7.
 */
data class CalendarDateRecord(
    val year: Int,
    val month: Int,
    val day: Int,
    val calendarType: Int,
    val monthStartWeekday: Int,
    val lastDayWeekday: Int,
    val daysInMonth: Int,
    val weekOfMonth: Int,
    val dayOfWeek: Int,
    val dayOfYear: Int,
    val weekRowOfMonth: Int,
    val weekOfYear: Int,
)
