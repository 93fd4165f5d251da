/*
 * Registers Koin definitions: one shared ApiService built from two qualified HTTP clients and an
 * error mapper, plus view models whose dependencies Koin resolves by type.
 */
package di

import api.ApiService
import app.auth.NetworkModule.authQualifier
import app.auth.NetworkModule.nonAuthQualifier
import forgotpassword.ForgotPasswordViewModel
import app.login.LoginViewModel
import app.auth.password.CreatePasswordViewModel
import app.auth.register.RegisterViewModel
import app.signup.SignUpViewModel
import org.koin.core.module.Module
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module

/**
 * Provides a singleton instance of the API client
 * wired with the authenticated and non-authenticated HttpClients.
 */
val networkModule: Module = module {
    // A single definition reuses one instance for every ApiService request; a get with a qualifier
    // fails when no definition matches that qualifier.
    single<ApiService> {
        ApiService(
            primaryClient     = get(authQualifier),
            secondaryClient   = get(nonAuthQualifier),
            errorMapper       = get()
        )
    }
}

/**
 * View models backed by the API client.
 */
val viewModelModule: Module = module {
    // getOrNull returns the first injection parameter of the expected type, or null when the
    // caller passes none.
    viewModel { params ->
        CreatePasswordViewModel(get(), params.getOrNull())
    }
    viewModel {
        // Each get resolves by its constructor parameter's type.
        LoginViewModel(get(), get())
    }
    viewModel {
        SignUpViewModel(get(), get())
    }
    viewModel { params ->
        RegisterViewModel(get(), get(), get(), params.getOrNull())
    }
    viewModel { params ->
        ForgotPasswordViewModel(get(), params.getOrNull())
    }
}
