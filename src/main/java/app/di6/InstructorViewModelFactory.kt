/*
 * Creates a new InstructorViewModel per call, resolving the repository and then the
 * savedStateHandle from the Koin scope by type; invoke forwards to create unchanged.
 */
package app.di6

import instructor.state.InstructorViewModel
import androidx.lifecycle.ViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class InstructorViewModelFactory : (Scope, ParametersHolder) -> ViewModel {
    fun create(scope: Scope, holder: ParametersHolder): ViewModel {
        return InstructorViewModel(
            repository = scope.get(),
            savedStateHandle = scope.get()
        )
    }

    override fun invoke(scope: Scope, holder: ParametersHolder): ViewModel = create(scope, holder)
}
