package app.data

import org.koin.dsl.module

/**
 * Registers one CacheStore in Koin, so every injection shares the same cache root.
 */
object CacheModule {
    val module = module {
        single { CacheStore() }
    }
}
