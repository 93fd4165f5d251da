package app.remote

import org.koin.dsl.module

/**
 * The API clients (networkModule) and the view models that no app.di6 factory builds (factoryModule).
 */
object RemoteModules {
    val networkModule = module {
    }

    val factoryModule = module {
    }
}
