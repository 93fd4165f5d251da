package app.di6

import androidx.lifecycle.ViewModel
import app.html.HtmlContent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class HtmlContentFactory : Function2<Scope, ParametersHolder, ViewModel> {
    /**
     * HtmlContent's single dependency is looked up when invoked, not when this factory is built.
     */
    fun create(scope: Scope, params: ParametersHolder): ViewModel =
        HtmlContent(scope.get())

    override fun invoke(scope: Scope, params: ParametersHolder): ViewModel = create(scope, params)
}
