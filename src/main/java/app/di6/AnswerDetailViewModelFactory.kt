package app.di6

import app.answerdetail.AnswerDetailViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class AnswerDetailViewModelFactory : (Scope, ParametersHolder) -> AnswerDetailViewModel {
    /**
     * Returns a new AnswerDetailViewModel per call, with api and contextProvider resolved from the
     * given scope.
     */
    fun create(scope: Scope, holder: ParametersHolder): AnswerDetailViewModel {
        return AnswerDetailViewModel(
            repository = scope.get(),
            savedStateHandle = scope.get()
        )
    }

    override fun invoke(scope: Scope, holder: ParametersHolder): AnswerDetailViewModel = create(scope, holder)
}
