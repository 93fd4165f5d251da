/*
 * Builds an AppUpdateViewModel for Koin; create resolves its only constructor argument from the
 * scope by inferred type on each call and leaves the injection parameters unread.
 */
package app.di6

import androidx.lifecycle.ViewModel
import app.update.AppUpdateViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class AppUpdateViewModelFactory : Function2<Scope, ParametersHolder, ViewModel> {
    fun create(scope: Scope, params: ParametersHolder): ViewModel =
        AppUpdateViewModel(scope.get())

    /**
     * invoke only forwards to create, so both entry points build identical instances.
     */
    override fun invoke(scope: Scope, params: ParametersHolder): ViewModel = create(scope, params)
}
