/*
 * Builds an InAppMessageViewModel for Koin, resolving its single constructor argument from the
 * scope by inferred type; the injection parameters are not read, and invoke delegates to create.
 */
package app.di6

import androidx.lifecycle.ViewModel
import app.inapp.InAppMessageViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class InAppMessageViewModelFactory : Function2<Scope, ParametersHolder, ViewModel> {
    /**
     * Returns a new InAppMessageViewModel on every call; this factory holds no instance.
     */
    fun create(scope: Scope, params: ParametersHolder): ViewModel =
        InAppMessageViewModel(scope.get())

    override fun invoke(scope: Scope, params: ParametersHolder): ViewModel = create(scope, params)
}
