package app.di6

import androidx.lifecycle.ViewModel as DataSource
import app.html.HtmlViewerViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class LoaderFactory : Function2<Scope, ParametersHolder, DataSource> {
    /**
     * HtmlViewerViewModel's single dependency is looked up when invoked, not when this factory is built.
     */
    fun create(scope: Scope, params: ParametersHolder): DataSource =
        HtmlViewerViewModel(scope.get())

    override fun invoke(scope: Scope, params: ParametersHolder): DataSource = create(scope, params)
}
