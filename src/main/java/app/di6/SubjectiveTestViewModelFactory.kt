package app.di6

import app.quiz.state.SubjectiveTestViewModel
import androidx.lifecycle.ViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class SubjectiveTestViewModelFactory : (Scope, ParametersHolder) -> ViewModel {
    fun create(scope: Scope, holder: ParametersHolder): ViewModel {
        // Resolves repository, pdfLoader and savedStateHandle in that order; the first missing definition
        // aborts construction.
        return SubjectiveTestViewModel(
            repository = scope.get(),
            pdfLoader = scope.get(),
            savedStateHandle = scope.get()
        )
    }

    override fun invoke(scope: Scope, holder: ParametersHolder): ViewModel = create(scope, holder)
}
