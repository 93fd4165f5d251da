package app.di6

import app.photo.FullPhotoViewModel
import androidx.lifecycle.ViewModel as DataSource
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Matches Koin's definition function type, so an instance can be passed straight to a module.
 */
class FullPhotoRouteFactory : (Scope, ParametersHolder) -> DataSource {
    fun create(scope: Scope, holder: ParametersHolder): DataSource {
        return FullPhotoViewModel(savedStateHandle = scope.get())
    }

    override fun invoke(scope: Scope, holder: ParametersHolder): DataSource = create(scope, holder)
}
