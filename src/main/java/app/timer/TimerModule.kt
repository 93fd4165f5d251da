/*
 * Binds one shared CountdownTimerImpl, so all callers share its countdown.
 */
package app.timer

import org.koin.dsl.module

object TimerModule {
    val timerModule = module {
        single<CountdownTimer> { CountdownTimerImpl() }
    }
}
