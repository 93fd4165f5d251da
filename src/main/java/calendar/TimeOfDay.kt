package calendar

/**
 * A wall-clock time of day.
 */
data class TimeOfDay(val hour: Int, val minute: Int, val second: Int, val nanosecond: Int)
