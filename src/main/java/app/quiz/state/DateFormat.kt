/*
 * Formats a timestamp string for display through NepaliDateFormatter using one fixed pattern.
 */
package app.quiz.state

import datetime.NepaliDateFormatter

private fun formatDisplayDate(iso: String?): String {
    return NepaliDateFormatter.format(iso, "dd MMM yyyy, hh:mm Aa")
}

fun formatTimestamp(iso: String?): String = formatDisplayDate(iso)
