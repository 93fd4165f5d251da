/*
 * Turns ISO-8601 instant strings into display labels: a relative age, a day group, and a day-month
 * date with 12-hour time. Each function parses on its own and returns a fallback label on null,
 * blank or unparseable input. Day and date labels compare against the current clock in the system
 * default zone.
 */
@file:OptIn(ExperimentalTime::class)

package datetime

import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.daysUntil
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlin.time.Instant

// Relative-time and date label utilities.

fun relativeTime(isoString: String?): String {
    if (isoString.isNullOrBlank()) return ""
    val past: Instant = try {
        Instant.parse(isoString)
    } catch (e: Exception) {
        return ""
    }
    val now = Clock.System.now()
    // inWholeSeconds truncates, and a future instant gives a negative count, which lands in "just
    // now".
    val secs = (now - past).inWholeSeconds

    return when {
        secs < 60 -> "just now"
        secs < 3600 -> "${secs / 60} min ago"
        secs < 86400 -> "${secs / 3600} h ago"
        // Past seven days the label is the first ten characters, the yyyy-MM-dd part of the
        // string.
        secs < 604800 -> "${secs / 86400} d ago"
        else -> isoString.take(10)
    }
}

fun dayBucket(isoString: String?): String {
    if (isoString.isNullOrBlank()) return "Earlier"
    val instant = try {
        Instant.parse(isoString)
    } catch (_: Exception) {
        return "Earlier"
    }
    val zone = TimeZone.currentSystemDefault()
    val msgLocal = instant.toLocalDateTime(zone)
    val todayLocal: LocalDateTime = Clock.System.now().toLocalDateTime(zone)

    // Counts calendar days, not 24-hour spans: 23:59 yesterday to 00:01 today gives 1,
    // "Yesterday"; a future date is negative and lands in "Today".
    val days = msgLocal.date.daysUntil(todayLocal.date)
    return when {
        days <= 0 -> "Today"
        days == 1 -> "Yesterday"
        days < 7 -> "This week"
        else -> "Earlier"
    }
}

fun formatDisplayDate(isoString: String?): String {
    if (isoString.isNullOrBlank()) return ""
    val instant = try {
        Instant.parse(isoString)
    } catch (_: Exception) {
        return ""
    }
    val zone = TimeZone.currentSystemDefault()
    val local = instant.toLocalDateTime(zone)
    val today: LocalDateTime = Clock.System.now().toLocalDateTime(zone)

    val rawHour = local.hour
    // Maps 0 to 12, 13 to 1 and 12 to 12.
    val hour = if (rawHour % 12 == 0) 12 else rawHour % 12
    val min = local.minute.toString().padStart(2, '0')
    val amPm = if (rawHour < 12) "AM" else "PM"
    // The year is shown only when it differs from the current year.
    val yearSuffix = if (local.year != today.year) " ${local.year}" else ""

    // month.ordinal indexes MONTH_ABBREVIATIONS, so that enum's first constant maps to "Jan".
    return "${local.day} ${MONTH_ABBREVIATIONS[local.month.ordinal]}${yearSuffix}, $hour:$min $amPm"
}

private val MONTH_ABBREVIATIONS = listOf(
    "Jan", "Feb", "Mar", "Apr", "May", "Jun",
    "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
)
