package app.di6

import app.bookmarks.DownloadManager
import app.core.DataSource
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class ControllerFactory : Function2<Scope, ParametersHolder, DataSource> {
    /**
     * All five DownloadManager dependencies need a Koin definition visible from this scope, or
     * creation fails.
     */
    fun create(scope: Scope, params: ParametersHolder): DataSource =
        DownloadManager(scope.get(), scope.get(), scope.get(), scope.get(), scope.get())

    override fun invoke(scope: Scope, params: ParametersHolder): DataSource = create(scope, params)
}
