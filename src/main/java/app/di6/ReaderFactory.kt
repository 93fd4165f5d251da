package app.di6

import androidx.lifecycle.ViewModel as DataSource
import library.LibraryViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class ReaderFactory : Function2<Scope, ParametersHolder, DataSource> {
    /**
     * LibraryViewModel lives outside the app package yet is returned as DataSource.
     */
    fun create(scope: Scope, params: ParametersHolder): DataSource =
        LibraryViewModel(scope.get())

    override fun invoke(scope: Scope, params: ParametersHolder): DataSource = create(scope, params)
}
