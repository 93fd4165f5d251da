/*
 * Builds a VideoViewerViewModel from five positional scope lookups, each typed by the constructor
 * parameter in that slot. Its declared result type lets FeatureModules pass an instance directly
 * as a viewModel definition, and the injection parameters are ignored.
 */
package app.di6

import app.bookmarks.VideoViewerViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class VideoViewerViewModelFactory : Function2<Scope, ParametersHolder, VideoViewerViewModel> {
    /**
     * Reordering constructor parameters needs no change here, since each get() infers its type;
     * adding one needs another get().
     */
    fun create(scope: Scope, params: ParametersHolder): VideoViewerViewModel =
        VideoViewerViewModel(
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get()
        )

    override fun invoke(scope: Scope, params: ParametersHolder): VideoViewerViewModel = create(scope, params)
}
