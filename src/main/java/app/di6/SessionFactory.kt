package app.di6

import app.bookmarks.TestRepository
import app.core.DataSource
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class SessionFactory : Function2<Scope, ParametersHolder, DataSource> {
    /**
     * Arguments are passed by name, so renaming a TestRepository constructor parameter breaks this
     * call, while reordering parameters does not.
     */
    fun create(scope: Scope, params: ParametersHolder): DataSource =
        TestRepository(
            connection = scope.get(),
            api = scope.get(),
            downloadStore = scope.get(),
            userRepository = scope.get(),
            keyValueStore = scope.get(),
            contextProvider = scope.get()
        )

    override fun invoke(scope: Scope, params: ParametersHolder): DataSource = create(scope, params)
}
