package app.di6

import app.bookmarks.ChapterRepository
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class ChapterRepositoryByNameFactory : Function2<Scope, ParametersHolder, ChapterRepository> {
    /**
     * Arguments are passed by name, so renaming a ChapterRepository constructor parameter breaks this
     * call, while reordering parameters does not.
     */
    fun create(scope: Scope, params: ParametersHolder): ChapterRepository =
        ChapterRepository(
            apiClient = scope.get(),
            downloadManager = scope.get(),
            downloadedItemsProvider = scope.get(),
            preferenceProvider = scope.get(),
            savedStateHandle = scope.get()
        )

    override fun invoke(scope: Scope, params: ParametersHolder): ChapterRepository = create(scope, params)
}
