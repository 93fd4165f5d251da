package app.di6

import app.answerdetail.AnswerDetailViewModel
import androidx.lifecycle.ViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class AnswerDetailViewModelFactory : (Scope, ParametersHolder) -> ViewModel {
    /**
     * Returns a new AnswerDetailViewModel per call, with repository and savedStateHandle resolved from the
     * given scope.
     */
    fun create(scope: Scope, holder: ParametersHolder): ViewModel {
        return AnswerDetailViewModel(
            repository = scope.get(),
            savedStateHandle = scope.get()
        )
    }

    override fun invoke(scope: Scope, holder: ParametersHolder): ViewModel = create(scope, holder)
}
