@file:OptIn(ExperimentalTime::class)

package datetime

import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlin.time.ExperimentalTime
import kotlin.time.Instant

object CountdownCalculator {

    // Canonical Nepal zone
    private val KATHMANDU_ZONE = TimeZone.of("Asia/Kathmandu")

    // Calculates effective countdown seconds from an optional end date (ISO-8601) and optional
    // duration in seconds:
    //   - both present → min(remaining_from_end_date, duration)
    //   - only end date → remaining seconds until that date
    //   - only duration → duration (use as‑is)
    //   - neither → null (no timer)
    fun calculate(
        durationSeconds: Int?,
        endDate: String?,
        nowMillis: Long
    ): CountdownResult? {
        // A blank end date, or a duration of zero or below, counts as absent. With no end date,
        // duration 0 gives null.
        val end = endDate?.takeIf { it.isNotBlank() }
        val dur = durationSeconds?.takeIf { it > 0 }
        if (end == null && dur == null) return null

        // Seconds remaining until the end date, or null if it cannot be parsed
        val endDateWallClockRemainingSeconds: Long? = end?.let { endDateString ->
            try {
                // Wall-clock time of the end date in Nepal
                val endWall = Instant.parse(endDateString)
                    .toLocalDateTime(KATHMANDU_ZONE)
                // Back to an instant to compare with nowMillis
                val endUtc = endWall.toInstant(KATHMANDU_ZONE)
                val nowUtc = Instant.fromEpochMilliseconds(nowMillis)
                (endUtc.toEpochMilliseconds() - nowUtc.toEpochMilliseconds()) / 1000
            } catch (_: Exception) {
                // An unparseable end date counts as absent. With a duration the result is
                // DURATION_ONLY, without one it is null.
                null
            }
        }

        // End date is present but expired
        if (end != null && endDateWallClockRemainingSeconds != null && endDateWallClockRemainingSeconds <= 0) {
            // Integer division truncates toward zero, so under one second left (e.g. 999 ms) gives
            // 0 and lands here. Expiry wins over any duration.
            return CountdownResult(0L, CountdownSource.END_DATE_EXPIRED)
        }

        val remaining = endDateWallClockRemainingSeconds?.coerceAtLeast(0)

        return when {
            dur != null && remaining != null -> when {
                // A tie goes to the duration. Remaining 300 with dur 300 gives DURATION_CAPPED
                // 300; remaining 120 with dur 300 gives END_DATE_CAPPED 120.
                remaining < dur -> CountdownResult(remaining, CountdownSource.END_DATE_CAPPED)
                else -> CountdownResult(dur.toLong(), CountdownSource.DURATION_CAPPED)
            }
            dur != null -> CountdownResult(dur.toLong(), CountdownSource.DURATION_ONLY)
            remaining != null -> CountdownResult(remaining, CountdownSource.END_DATE_ONLY)
            else -> null
        }
    }

    // Convenience wrapper returning only the seconds value.
    fun calculateSeconds(
        durationSeconds: Int?,
        endDate: String?,
        nowMillis: Long
    ): Long? = calculate(durationSeconds, endDate, nowMillis)?.seconds

    // Format total seconds into a human-readable string: H:mm:ss when h > 0, otherwise m:ss
    fun formatDuration(totalSeconds: Long): String {
        // Hours are not wrapped at 24. 3725 -> "1:02:05", 90000 -> "25:00:00", 65 -> "1:05".
        val h = totalSeconds / 3600
        val m = (totalSeconds % 3600) / 60
        val s = totalSeconds % 60
        return if (h > 0) {
            "$h:${m.toString().padStart(2, '0')}:${s.toString().padStart(2, '0')}"
        } else {
            "$m:${s.toString().padStart(2, '0')}"
        }
    }
}
