/*
 * Registers one shared AppScope with Koin, created on first request.
 */
package app.di2

import org.koin.core.module.Module
import org.koin.dsl.module

object AppModule {
    val module: Module = module {
        single<AppScope> {
            AppScope()
        }
    }
}
