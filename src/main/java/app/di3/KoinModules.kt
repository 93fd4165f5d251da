/*
 * Re-exports the di package's view model and network modules under one object.
 */
package app.di3

/**
 * The sign-in modules of package di: the view models and the ApiService they use.
 */
object KoinModules {
    val viewModelModule = di.viewModelModule
    val networkModule = di.networkModule
}
