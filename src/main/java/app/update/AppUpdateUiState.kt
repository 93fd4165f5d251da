/*
 * Holds the update to show, or null when none is pending.
 */
package app.update

import com.selvario.models.AppUpdateInfo

data class AppUpdateUiState(
    val info: AppUpdateInfo? = null
)
