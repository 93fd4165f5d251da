package app.di6

import app.category.SectionCategoryHolder
import base.DataSource
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class SectionCategoryHolderFactory : (Scope, ParametersHolder) -> DataSource {
    fun create(scope: Scope, holder: ParametersHolder): DataSource {
        // dependency is resolved by its declared type; an absent definition throws when the holder
        // is created.
        return SectionCategoryHolder(dependency = scope.get())
    }

    override fun invoke(scope: Scope, holder: ParametersHolder): DataSource = create(scope, holder)
}
