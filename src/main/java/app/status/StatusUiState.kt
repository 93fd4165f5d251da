/*
 * Starts as loading with no destination; destination holds the resolved AppFlowState.
 */
package app.status

data class StatusUiState(
    val isLoading: Boolean = true,
    val destination: AppFlowState? = null
)
