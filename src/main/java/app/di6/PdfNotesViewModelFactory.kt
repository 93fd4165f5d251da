/*
 * Creates a new PdfNotesViewModel per call, resolving five dependencies from the Koin scope by
 * type in the order written, so the first missing one aborts construction.
 */
package app.di6

import app.notes.pdf.PdfNotesViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class PdfNotesViewModelFactory : (Scope, ParametersHolder) -> PdfNotesViewModel {
    fun create(scope: Scope, holder: ParametersHolder): PdfNotesViewModel {
        return PdfNotesViewModel(
            noteApi = scope.get(),
            downloadStore = scope.get(),
            offlineStore = scope.get(),
            userPrefs = scope.get(),
            savedStateHandle = scope.get()
        )
    }

    override fun invoke(scope: Scope, holder: ParametersHolder): PdfNotesViewModel = create(scope, holder)
}
