/*
 * Creates a new DownloadsViewModel per call, resolving localStore then repository from the Koin
 * scope; both create and invoke are typed to the concrete DownloadsViewModel.
 */
package app.di6

import app.downloads.DownloadsViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class DownloadsViewModelFactory : (Scope, ParametersHolder) -> DownloadsViewModel {
    fun create(scope: Scope, holder: ParametersHolder): DownloadsViewModel {
        return DownloadsViewModel(
            localStore = scope.get(),
            repository = scope.get()
        )
    }

    override fun invoke(scope: Scope, holder: ParametersHolder): DownloadsViewModel = create(scope, holder)
}
