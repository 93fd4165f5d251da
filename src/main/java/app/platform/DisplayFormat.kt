/*
 * Stateless helpers that turn numbers into short display strings: durations, one-decimal truncated
 * floats, two-decimal doubles and abbreviated counts. formatSeconds scales its input to
 * milliseconds and reuses formatDuration.
 */
package app.platform

import java.util.Locale

object DisplayFormat {
    // "2h 8m" / "14m" / "< 1m"
    fun formatDuration(ms: Long): String {
        // Integer division drops leftover seconds, so 59,999 ms gives 0 minutes and "< 1m".
        val totalSecs = ms / 1000
        val hours = totalSecs / 3600
        val mins = (totalSecs % 3600) / 60
        return when {
            hours > 0L -> "${hours}h ${mins}m"
            mins > 0L -> "${mins}m"
            else -> "< 1m"
        }
    }

    fun formatSeconds(seconds: Long): String = formatDuration(seconds * 1000)

    // "3.2" (1 dp, truncated)
    fun formatFloat(f: Float): String {
        // toInt truncates toward zero, so 3.29 becomes 32, then 3.2.
        val truncated = (f * 10).toInt() / 10.0
        return truncated.toString().let { if (!it.contains('.')) "$it.0" else it }
    }

    // "4.20" (2 dp)
    fun formatDouble(d: Double): String {
        // Whole values print without decimals (4.0 gives "4"); Locale.ROOT keeps '.' as the
        // separator.
        return if (d % 1.0 == 0.0) d.toInt().toString()
        else "%.2f".format(Locale.ROOT, d)
    }

    // 74732 -> "74.7K", 1241930 -> "1.2M"
    fun formatCount(n: Int): String = when {
        // n / 100_000 counts tenths of a million: 1,241,930 gives 12, so "1.2M"; the replace turns
        // 1,000,000's "1.0M" into "1M".
        n >= 1_000_000 -> "${n / 100_000 / 10}.${n / 100_000 % 10}M".replace(".0M", "M")
        n >= 1_000     -> "${n / 100 / 10}.${n / 100 % 10}K".replace(".0K", "K")
        else           -> n.toString()
    }
}
