/*
 * Creates a new NoticeResponseHolder per call, giving it only a savedStateHandle resolved from the
 * Koin scope; a missing definition makes the lookup throw.
 */
package app.di6

import app.notices.NoticeResponseHolder
import androidx.lifecycle.ViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class NoticeResponseHolderFactory : (Scope, ParametersHolder) -> ViewModel {
    fun create(scope: Scope, holder: ParametersHolder): ViewModel {
        return NoticeResponseHolder(savedStateHandle = scope.get())
    }

    override fun invoke(scope: Scope, holder: ParametersHolder): ViewModel = create(scope, holder)
}
