/*
 * Formats a millisecond count, given as a string, into zero-padded MM:SS, or HH:MM:SS once an hour
 * is reached.
 */
package app.timer

object DurationFormatter {
    fun formatDuration(duration: String?): String {
        // The literal text "null" is treated like a missing value.
        if (duration.isNullOrEmpty() || duration == "null") {
            return "00:00"
        }

        // Non-numeric text makes toLong throw NumberFormatException.
        val durationMs = duration.toLong()

        if (durationMs <= 0) {
            return "00:00"
        }

        val totalSeconds = durationMs / 1000
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60

        // 3725000 ms is 3725 s, giving "01:02:05"; 65000 gives "01:05"; 5000 gives "00:05".
        return when {
            hours > 0 -> {
                // Hours of 100 or more print unpadded.
                val formattedHours = if (hours < 10) "0$hours" else "$hours"
                val formattedMinutes = if (minutes < 10) "0$minutes" else "$minutes"
                val formattedSeconds = if (seconds < 10) "0$seconds" else "$seconds"
                "$formattedHours:$formattedMinutes:$formattedSeconds"
            }
            minutes > 0 -> {
                val formattedMinutes = if (minutes < 10) "0$minutes" else "$minutes"
                val formattedSeconds = if (seconds < 10) "0$seconds" else "$seconds"
                "$formattedMinutes:$formattedSeconds"
            }
            else -> {
                val formattedSeconds = if (seconds < 10) "0$seconds" else "$seconds"
                "00:$formattedSeconds"
            }
        }
    }
}
