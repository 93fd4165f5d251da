package app.di6

import app.downloads.DownloadsViewModel
import base.DataSource
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class DownloadsViewModelFactory : (Scope, ParametersHolder) -> DataSource {
    fun create(scope: Scope, holder: ParametersHolder): DataSource {
        // Store and repository are looked up by type only; their names play no part in resolution.
        return DownloadsViewModel(
            store = scope.get(),
            repository = scope.get()
        )
    }

    override fun invoke(scope: Scope, holder: ParametersHolder): DataSource = create(scope, holder)
}
