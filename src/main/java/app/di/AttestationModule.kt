/*
 * Registers a Koin module that binds the AttestationProvider interface to whatever
 * createAttestationProvider returns, built once on the first request.
 */
package app.di

import app.dpop.AttestationProvider
import app.dpop.createAttestationProvider
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Bound as a single, so every consumer shares one AttestationProvider; its constructor dependency
 * must be bound in another started module.
 */
object AttestationModule {
    val module: Module = module {
        single<AttestationProvider> {
            createAttestationProvider()
        }
    }
}
