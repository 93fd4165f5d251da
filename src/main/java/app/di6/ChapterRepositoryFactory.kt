package app.di6

import app.bookmarks.ChapterRepository
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class ChapterRepositoryFactory : Function2<Scope, ParametersHolder, ChapterRepository> {
    /**
     * Reordering constructor parameters needs no change here, since each get() infers its type;
     * adding one needs another get().
     */
    fun create(scope: Scope, params: ParametersHolder): ChapterRepository =
        ChapterRepository(
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get()
        )

    override fun invoke(scope: Scope, params: ParametersHolder): ChapterRepository = create(scope, params)
}
