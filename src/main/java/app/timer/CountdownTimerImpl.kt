/*
 * Runs the countdown as a coroutine on the Default dispatcher, so callbacks fire off the main
 * thread; only one job is held at a time.
 */
package app.timer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CountdownTimerImpl : CountdownTimer {
    private var countdownJob: Job? = null

    override fun start(
        totalMillis: Long,
        intervalMillis: Long,
        onTick: (remainingMillis: Long) -> Unit,
        onFinish: () -> Unit
    ) {
        // Restarting drops any running countdown, so two never tick together.
        countdownJob?.cancel()
        countdownJob = CoroutineScope(Dispatchers.Default).launch {
            var timeRemaining = totalMillis
            // With 2500 total and 1000 interval, ticks report 2500, 1500 and 500, then onFinish
            // runs.
            while (timeRemaining > 0) {
                onTick(timeRemaining)
                delay(intervalMillis)
                timeRemaining -= intervalMillis
            }
            onFinish()
        }
    }

    override fun cancel() {
        // Cancelling during delay ends the job without calling onFinish.
        countdownJob?.cancel()
        countdownJob = null
    }
}
