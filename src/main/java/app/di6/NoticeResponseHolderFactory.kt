package app.di6

import app.notices.NoticeResponseHolder
import androidx.lifecycle.ViewModel as DataSource
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class NoticeResponseHolderFactory : (Scope, ParametersHolder) -> DataSource {
    fun create(scope: Scope, holder: ParametersHolder): DataSource {
        // The lookup runs on each call, so the provider is fetched every time an instance is
        // built.
        return NoticeResponseHolder(savedStateHandle = scope.get())
    }

    override fun invoke(scope: Scope, holder: ParametersHolder): DataSource = create(scope, holder)
}
