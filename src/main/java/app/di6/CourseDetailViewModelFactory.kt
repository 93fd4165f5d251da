/*
 * Creates a new CourseDetailViewModel per call; Koin resolves the repository and then the
 * savedStateHandle from the scope, and the first missing definition throws.
 */
package app.di6

import app.coursedetail.CourseDetailViewModel
import androidx.lifecycle.ViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class CourseDetailViewModelFactory : (Scope, ParametersHolder) -> ViewModel {
    fun create(scope: Scope, holder: ParametersHolder): ViewModel {
        return CourseDetailViewModel(
            repository = scope.get(),
            savedStateHandle = scope.get()
        )
    }

    override fun invoke(scope: Scope, holder: ParametersHolder): ViewModel = create(scope, holder)
}
