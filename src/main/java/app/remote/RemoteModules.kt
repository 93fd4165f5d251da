/*
 * Registers the API clients and a few view models with Koin. Every client in networkModule is one
 * shared instance built from the named HTTP clients of app.auth.NetworkModule: authQualifier,
 * nonAuthQualifier, or both. The unnamed get() calls resolve whatever other bindings each
 * constructor needs. factoryModule builds a fresh eSewa view model each time one is requested.
 */
package app.remote

import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module

/**
 * The API clients (networkModule) and the view models that no app.di6 factory builds (factoryModule).
 */
object RemoteModules {
    /**
     * A single is created on first request and then reused for the life of the Koin container.
     */
    val networkModule = module {
        single { app.network3.CourseApiClient(get(app.auth.NetworkModule.authQualifier), get(app.auth.NetworkModule.nonAuthQualifier), get()) }
        single { app.network3.EnrollmentApi(get(app.auth.NetworkModule.authQualifier), get()) }
        single { app.network3.InstructorRepository(get(app.auth.NetworkModule.authQualifier), get()) }
        // BookmarkRepository is the only client here that is also given AppScope.
        single { app.network3.BookmarkRepository(get(app.auth.NetworkModule.authQualifier), get(), get(), get<app.di2.AppScope>()) }
        single { app.network3.CommentApiClient(get(app.auth.NetworkModule.authQualifier), get()) }
        single { app.network3.LiveTestsFetcher(get(app.auth.NetworkModule.authQualifier), get()) }
        single { app.network3.LiveStreamClient(get(app.auth.NetworkModule.authQualifier)) }
        single { app.network3.InAppMessageApi(get(app.auth.NetworkModule.authQualifier), get()) }
        single { app.network3.AppUpdateApi(get(app.auth.NetworkModule.authQualifier), get()) }
        single { app.network3.NotificationApi(get(app.auth.NetworkModule.authQualifier), get()) }
        // One sheet and unread badge for the whole program: the inbox updates the one the UI shows.
        single { app.notifications.NotificationSheetViewModel(get()) }
        single { app.network3.StudentApiClient(get(app.auth.NetworkModule.authQualifier), get()) }
        single { app.network3.TestApiClient(get(app.auth.NetworkModule.authQualifier), get()) }
        single { app.network3.PaymentApi(get(app.auth.NetworkModule.authQualifier), get(app.auth.NetworkModule.nonAuthQualifier), get()) }
        // eSewa is another host: its client carries no session token.
        single { app.esewa.EsewaApiClient(get(app.auth.NetworkModule.nonAuthQualifier), get()) }
        single { app.network3.ContentApiClient(get(app.auth.NetworkModule.authQualifier), get(app.auth.NetworkModule.nonAuthQualifier), get()) }
    }

    val factoryModule = module {
        // params.getOrNull() lets a caller leave out the parameter, in which case the view model
        // receives null.
        viewModel { params -> app.esewa.login.EsewaSplashViewModel(get(), params.getOrNull()) }
        viewModel { params -> app.esewa.login.EsewaLoginViewModel(get(), params.getOrNull()) }
        viewModel { params -> app.esewa.login.EsewaPaymentViewModel(get(), params.getOrNull()) }
    }
}
