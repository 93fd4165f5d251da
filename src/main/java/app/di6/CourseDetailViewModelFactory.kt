package app.di6

import app.coursedetail.CourseDetailViewModel
import androidx.lifecycle.ViewModel as DataSource
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class CourseDetailViewModelFactory : (Scope, ParametersHolder) -> DataSource {
    fun create(scope: Scope, holder: ParametersHolder): DataSource {
        // Each scope.get() resolves by the parameter's declared type and throws if the scope has
        // no definition.
        return CourseDetailViewModel(
            repository = scope.get(),
            savedStateHandle = scope.get()
        )
    }

    override fun invoke(scope: Scope, holder: ParametersHolder): DataSource = create(scope, holder)
}
