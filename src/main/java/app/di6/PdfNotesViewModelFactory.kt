package app.di6

import app.notes.pdf.PdfNotesViewModel
import base.DataSource
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class PdfNotesViewModelFactory : (Scope, ParametersHolder) -> DataSource {
    fun create(scope: Scope, holder: ParametersHolder): DataSource {
        // Five lookups by declared type; two parameters of the same type would receive the same
        // definition.
        return PdfNotesViewModel(
            source = scope.get(),
            downloadStore = scope.get(),
            cacheStore = scope.get(),
            storage = scope.get(),
            contextProvider = scope.get()
        )
    }

    override fun invoke(scope: Scope, holder: ParametersHolder): DataSource = create(scope, holder)
}
