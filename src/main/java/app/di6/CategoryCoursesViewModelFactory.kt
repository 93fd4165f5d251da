/*
 * Builds a CategoryCoursesViewModel for Koin by resolving both constructor arguments from the
 * scope when create runs; the injection parameters are ignored and invoke simply delegates to
 * create.
 */
package app.di6

import androidx.lifecycle.ViewModel
import category.courses.CategoryCoursesViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class CategoryCoursesViewModelFactory : Function2<Scope, ParametersHolder, ViewModel> {
    /**
     * The two get() calls are separate lookups; parameters of identical type resolve from the same
     * definition.
     */
    fun create(scope: Scope, params: ParametersHolder): ViewModel =
        CategoryCoursesViewModel(scope.get(), scope.get())

    override fun invoke(scope: Scope, params: ParametersHolder): ViewModel = create(scope, params)
}
