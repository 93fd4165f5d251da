package app.di6

import app.category.SectionCategoryHolder
import androidx.lifecycle.ViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class SectionCategoryHolderFactory : (Scope, ParametersHolder) -> ViewModel {
    fun create(scope: Scope, holder: ParametersHolder): ViewModel {
        // savedStateHandle is resolved by its declared type; an absent definition throws when the holder
        // is created.
        return SectionCategoryHolder(savedStateHandle = scope.get())
    }

    override fun invoke(scope: Scope, holder: ParametersHolder): ViewModel = create(scope, holder)
}
