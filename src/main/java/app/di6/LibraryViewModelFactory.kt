/*
 * Builds a LibraryViewModel for Koin from one dependency resolved by type from the scope; create
 * ignores the parameters holder, and invoke forwards to it.
 */
package app.di6

import androidx.lifecycle.ViewModel
import library.LibraryViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class LibraryViewModelFactory : Function2<Scope, ParametersHolder, ViewModel> {
    /**
     * LibraryViewModel lives outside the app package yet is returned as ViewModel.
     */
    fun create(scope: Scope, params: ParametersHolder): ViewModel =
        LibraryViewModel(scope.get())

    override fun invoke(scope: Scope, params: ParametersHolder): ViewModel = create(scope, params)
}
