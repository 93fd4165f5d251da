/*
 * Contract for a cancellable countdown that reports remaining time each interval, then finishes.
 */
package app.timer

interface CountdownTimer {
    fun start(
        totalMillis: Long,
        intervalMillis: Long,
        onTick: (remainingMillis: Long) -> Unit,
        onFinish: () -> Unit
    )
    fun cancel()
}
