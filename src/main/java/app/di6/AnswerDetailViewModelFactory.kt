package app.di6

import app.answerdetail.AnswerDetailViewModel
import base.DataSource
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class AnswerDetailViewModelFactory : (Scope, ParametersHolder) -> DataSource {
    /**
     * Returns a new AnswerDetailViewModel per call, with api and contextProvider resolved from the
     * given scope.
     */
    fun create(scope: Scope, holder: ParametersHolder): DataSource {
        return AnswerDetailViewModel(
            api = scope.get(),
            contextProvider = scope.get()
        )
    }

    override fun invoke(scope: Scope, holder: ParametersHolder): DataSource = create(scope, holder)
}
