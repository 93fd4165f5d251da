/*
 * Registers two Koin singletons, one HttpClient per qualifier, both built by
 * app.auth.NetworkModule with its shared jsonFormat. Only the authenticated client pulls a
 * dependency from Koin through get().
 */
package app.network.di

import io.ktor.client.HttpClient
import org.koin.dsl.module

/**
 * The two HTTP clients that the API clients take by qualifier.
 */
object NetworkModule {
    val networkModule = module {
        single<HttpClient>(app.auth.NetworkModule.authQualifier) {
            app.auth.NetworkModule.createAuthClient(get(), app.auth.NetworkModule.jsonFormat)
        }
        single<HttpClient>(app.auth.NetworkModule.nonAuthQualifier) {
            app.auth.NetworkModule.createClient(app.auth.NetworkModule.jsonFormat)
        }
    }
}
