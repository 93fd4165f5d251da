/*
 * Registers one shared ErrorMapper as a Koin singleton for injection.
 */
package app.error

import org.koin.dsl.module

object ErrorModule {
    val errorModule = module {
        single { ErrorMapper() }
    }
}
