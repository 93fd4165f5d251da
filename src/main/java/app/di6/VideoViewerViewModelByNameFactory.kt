/*
 * Builds a VideoViewerViewModel for Koin with named arguments, resolving the API client, download
 * store, downloaded-items provider, preference provider and saved state handle from the scope. Its
 * result is typed as VideoViewerViewModel rather than ViewModel, so it needs no cast, and the
 * parameters are ignored.
 */
package app.di6

import app.bookmarks.VideoViewerViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class VideoViewerViewModelByNameFactory : Function2<Scope, ParametersHolder, VideoViewerViewModel> {
    /**
     * Arguments are passed by name, so renaming a VideoViewerViewModel constructor parameter breaks this
     * call, while reordering parameters does not.
     */
    fun create(scope: Scope, params: ParametersHolder): VideoViewerViewModel =
        VideoViewerViewModel(
            apiClient = scope.get(),
            downloadStore = scope.get(),
            downloadedItemsProvider = scope.get(),
            preferenceProvider = scope.get(),
            savedStateHandle = scope.get()
        )

    override fun invoke(scope: Scope, params: ParametersHolder): VideoViewerViewModel = create(scope, params)
}
