/*
 * Builds a FullPhotoViewModel whose only argument, savedStateHandle, comes from the Koin scope by
 * type; create repeats that lookup on each call and ignores the injection parameters.
 */
package app.di6

import app.photo.FullPhotoViewModel
import androidx.lifecycle.ViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Matches Koin's definition function type, so an instance can be passed straight to a module.
 */
class FullPhotoViewModelFactory : (Scope, ParametersHolder) -> ViewModel {
    fun create(scope: Scope, holder: ParametersHolder): ViewModel {
        return FullPhotoViewModel(savedStateHandle = scope.get())
    }

    override fun invoke(scope: Scope, holder: ParametersHolder): ViewModel = create(scope, holder)
}
