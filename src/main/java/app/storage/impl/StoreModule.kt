/*
 * Registers one KeyValueStore and one UserSessionManager as Koin singles.
 */
package app.storage.impl

import app.storage2.KeyValueStore
import org.koin.dsl.module

object StoreModule {
    val module = module {
        single { KeyValueStore() }
        single { app.auth.UserSessionManager(get()) }
    }
}
