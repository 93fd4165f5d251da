/*
 * Holds everything the leaderboard screen renders as one immutable snapshot, which the view model
 * replaces through copy on each change.
 */
package leaderboard

import com.selvario.models.CursorPagingState
import com.selvario.models.ErrorData
import com.selvario.models.LeaderboardEntry

data class LeaderboardUiState(
    val isLoading: Boolean = false,
    val errorMessage: ErrorData? = null,
    val entries: CursorPagingState<LeaderboardEntry> = CursorPagingState(),
    val myRank: LeaderboardEntry? = null,
    val totalStudents: Int? = null,
    val cached: Boolean? = null,
)
