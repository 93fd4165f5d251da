/*
 * Pairs one calendar date with a wall-clock time of day.
 */
package calendar

data class DateTimeRecord(val date: CalendarDateRecord, val time: TimeOfDay)
