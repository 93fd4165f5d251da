/*
 * Builds an HtmlViewerViewModel for Koin from one scope lookup; the parameters holder passes
 * through unused, and invoke forwards to create, so either entry point gives the same result.
 */
package app.di6

import androidx.lifecycle.ViewModel
import app.html.HtmlViewerViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class HtmlViewerViewModelFactory : Function2<Scope, ParametersHolder, ViewModel> {
    /**
     * HtmlViewerViewModel's single dependency is looked up when invoked, not when this factory is built.
     */
    fun create(scope: Scope, params: ParametersHolder): ViewModel =
        HtmlViewerViewModel(scope.get())

    override fun invoke(scope: Scope, params: ParametersHolder): ViewModel = create(scope, params)
}
