package di

import api.ApiService
import auth.authQualifier
import auth.nonAuthQualifier
import forgotpassword.ForgotPasswordViewModel
import app.login.LoginViewModel
import app.auth.password.CreatePasswordViewModel
import app.auth.register.RegisterViewModel
import app.signup.SignUpViewModel
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Provides a singleton instance of the API client
 * wired with the authenticated and non-authenticated HttpClients.
 */
val networkModule: Module = module {
    single<ApiService> {
        // Qualifiers select between two HttpClient bindings of the same type; without them Koin
        // could not tell the two clients apart.
        ApiService(
            authHttpClient    = get(authQualifier),
            nonAuthHttpClient = get(nonAuthQualifier),
            errorMapper       = get()
        )
    }
}

/**
 * View models backed by the API client.
 */
val viewModelModule: Module = module {
    // factory builds a new view model on every injection, so two screens never share one instance.
    factory {
        CreatePasswordViewModel(get(), get())
    }
    factory {
        LoginViewModel(get(), get())
    }
    factory {
        SignUpViewModel(get(), get())
    }
    factory {
        RegisterViewModel(get(), get(), get(), get())
    }
    factory {
        ForgotPasswordViewModel(get(), get())
    }
}
