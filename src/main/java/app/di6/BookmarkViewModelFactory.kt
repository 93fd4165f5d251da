/*
 * Builds a fresh BookmarkViewModel on every invocation, resolving its repository from the given
 * Koin scope by type; invoke simply forwards to create.
 */
package app.di6

import app.bookmarks.BookmarkViewModel
import androidx.lifecycle.ViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class BookmarkViewModelFactory : (Scope, ParametersHolder) -> ViewModel {
    fun create(scope: Scope, holder: ParametersHolder): ViewModel {
        return BookmarkViewModel(repository = scope.get())
    }

    override fun invoke(scope: Scope, holder: ParametersHolder): ViewModel = create(scope, holder)
}
