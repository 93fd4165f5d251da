/*
 * Lists the layouts a date can be formatted in.
 */
package calendar

enum class DateFormat { FULL, LONG, MEDIUM, SHORT_MDY, SHORT_YMD, COMPACT_MDY, COMPACT_YMD }
