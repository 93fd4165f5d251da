/*
 * A singleton background loop on Dispatchers.Default reads each requested permission's status
 * through DeviceFormFactorBridge every two seconds. Each pass replaces statusFlow's map with the
 * fresh results. Only one loop runs at a time because each start cancels the previous job. The
 * SupervisorJob keeps a failed loop from cancelling the scope, so polling can be started again.
 */
package app.permissions

import app.diagnostics.DeviceFormFactorBridge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Polls the status of the watched permissions through DeviceFormFactorBridge and publishes the
 * latest statuses in [statusFlow].
 */
object PermissionMonitor {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val mutableStatus = MutableStateFlow<Map<PermissionType, PermissionStatus>>(emptyMap())
    val statusFlow: StateFlow<Map<PermissionType, PermissionStatus>> = mutableStatus.asStateFlow()

    private var pollJob: Job? = null

    /** Starts (or restarts) polling the given permissions every two seconds. */
    fun startPolling(types: List<PermissionType>) {
        // Cancelling first leaves a single loop alive; the old loop stops at its next suspension
        // point in delay.
        pollJob?.cancel()
        pollJob = scope.launch {
            while (isActive) {
                // The whole map is replaced on each pass, so types missing from the latest list
                // drop out, and an empty list publishes an empty map. StateFlow emits only when
                // the new map differs from the old one.
                mutableStatus.value = types.associateWith { status(it) }
                delay(2_000L)
            }
        }
    }

    private fun status(type: PermissionType): PermissionStatus = when (type) {
        PermissionType.CAMERA -> DeviceFormFactorBridge.cameraAuthStatus()
        PermissionType.MICROPHONE -> DeviceFormFactorBridge.microphoneAuthStatus()
        PermissionType.LOCATION -> DeviceFormFactorBridge.locationAuthStatus()
    }
}
