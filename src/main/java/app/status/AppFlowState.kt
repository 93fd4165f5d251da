package app.status

/**
 * One app-level state at a time; only PermissionRequired carries data.
 */
sealed interface AppFlowState {
    data object AuthFlow : AppFlowState
    data object HomeFlow : AppFlowState
    data object NoInternet : AppFlowState
    data object SecurityViolation : AppFlowState
    // Permissions the user still has to grant.
    data class PermissionRequired(
        val required: List<String>,
    ) : AppFlowState
}
