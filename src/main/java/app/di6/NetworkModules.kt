package app.di6

import org.koin.dsl.module

/**
 * The view models that the app.di6 factories build (featureModule), each as a Koin viewModel
 * definition, and the non-view-model pieces they build (networkModule).
 */
object NetworkModules {
    val networkModule = module {
    }

    val featureModule = module {
    }
}
