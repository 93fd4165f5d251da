/*
 * Immutable dashboard screen state: loading, refresh and Zoom-loading flags, an optional error,
 * home content, live test cards keyed by string, and a millisecond clock offset.
 */
package app.livesession

import com.selvario.models.ErrorData
import com.selvario.models.HomeContent
import com.selvario.models.LiveTestCard

data class DashboardUiState(
    val isLoading: Boolean = false,
    val errorMessage: ErrorData? = null,
    val homeContent: List<HomeContent>? = null,
    val isRefreshing: Boolean = false,
    val isZoomLoading: Boolean = false,
    val liveTests: Map<String, List<LiveTestCard>> = emptyMap(),
    val clockOffsetMs: Long = 0L,
)
