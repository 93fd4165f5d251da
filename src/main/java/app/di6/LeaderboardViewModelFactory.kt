/*
 * Builds a new LeaderboardViewModel per call from a repository and savedStateHandle taken from the
 * Koin scope.
 */
package app.di6

import leaderboard.LeaderboardViewModel
import androidx.lifecycle.ViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class LeaderboardViewModelFactory : (Scope, ParametersHolder) -> ViewModel {
    fun create(scope: Scope, holder: ParametersHolder): ViewModel {
        return LeaderboardViewModel(
            repository = scope.get(),
            savedStateHandle = scope.get()
        )
    }

    /**
     * Matches Koin's definition function type and just forwards to create.
     */
    override fun invoke(scope: Scope, holder: ParametersHolder): ViewModel = create(scope, holder)
}
