/*
 * Checks for a newer app build once, when the view model is created, and publishes the result
 * through uiState. checkForUpdate maps the current platform to a name and skips any platform it
 * does not list. It then queries the repository in viewModelScope and stores the result only if an
 * update exists and was not skipped. dismissUpdate records the shown version in
 * SkippedVersionStore and clears the state, except for compulsory updates.
 */
package app.update

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selvario.models.AppUpdateInfo
import app.network3.AppUpdateApi
import app.result.ApiResult
import app.platform.Platform
import app.platform.currentPlatform
import app.time.TimeDefaults
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AppUpdateViewModel(
    private val repository: AppUpdateApi
) : ViewModel() {

    private val _uiState = MutableStateFlow(AppUpdateUiState())
    val uiState: StateFlow<AppUpdateUiState> = _uiState.asStateFlow()

    init {
        checkForUpdate()
    }

    private fun checkForUpdate() {
        val platform = when (currentPlatform()) {
            Platform.Android -> "android"
            Platform.Ios -> "ios"
            Platform.Mac -> "mac"
            Platform.Windows -> "windows"
            else -> return
        }
        val isDesktop = platform == "mac" || platform == "windows"
        val versionCode = if (isDesktop) 0L else TimeDefaults.zeroDuration()
        // Mobile checks run only with a positive version code, while desktop always sends zero.
        if (!isDesktop && versionCode <= 0L) return
        // Desktop builds report their bundled version instead of a version code
        val versionName = if (isDesktop) "16.5.0" else null
        viewModelScope.launch {
            val response = repository.checkUpdate(platform, versionCode, versionName)
            // Any result that is not a SuccessResult carrying data is dropped without changing
            // state.
            val info = (response as? ApiResult.SuccessResult)?.data?.data ?: return@launch
            if (!info.updateAvailable) return@launch
            // A compulsory update is shown even if its label was skipped earlier.
            if (!info.isCompulsory && SkippedVersionStore.skippedVersion == versionLabel(info)) return@launch
            _uiState.value = AppUpdateUiState(info = info)
        }
    }

    private fun versionLabel(info: AppUpdateInfo): String {
        // Falls back to the numeric code when the name is blank, so a blank name with code 42
        // gives "42".
        return info.latestVersion.ifBlank { info.latestVersionCode.toString() }
    }

    fun dismissUpdate() {
        val info = _uiState.value.info ?: return
        // Compulsory updates stay visible, and dismissing them changes nothing.
        if (info.isCompulsory) return
        SkippedVersionStore.skippedVersion = versionLabel(info)
        _uiState.value = AppUpdateUiState()
    }
}
