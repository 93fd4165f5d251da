/*
 * Checks and watches device permissions on desktop. Callers pass permission names as strings, and
 * both functions turn them into PermissionType values the same way, dropping names they don't
 * recognise. areAllGranted reads each status once from DeviceFormFactorBridge. watchPermissions
 * instead hands the types to PermissionMonitor for polling and reacts to its shared statusFlow.
 */
package app.platform

import app.diagnostics.DeviceFormFactorBridge
import app.permissions.PermissionMonitor
import app.permissions.PermissionStatus
import app.permissions.PermissionType
import kotlinx.coroutines.launch

// Desktop implementation of permission utilities.

@Suppress("RedundantSuspendModifier")
suspend fun areAllGranted(perms: List<String>): Boolean {
    // Both an empty list and a list with no recognised names return true: nothing is left to grant.
    if (perms.isEmpty()) return true
    // Names match enum constants case-insensitively, and unknown names are dropped.
    val types = perms.mapNotNull { name ->
        runCatching { PermissionType.valueOf(name.uppercase()) }.getOrNull()
    }
    if (types.isEmpty()) return true

    /* Return true only if every specified item is GRANTED */
    return types.all { type ->
        val status = when (type) {
            // The when must name every PermissionType, so a new enum constant needs its own branch
            // here.
            PermissionType.CAMERA -> DeviceFormFactorBridge.cameraAuthStatus()
            PermissionType.MICROPHONE -> DeviceFormFactorBridge.microphoneAuthStatus()
            PermissionType.LOCATION -> DeviceFormFactorBridge.locationAuthStatus()
        }
        // DENIED and NOT_DETERMINED both count as not granted.
        status == PermissionStatus.GRANTED
    }
}

/**
 * Each call starts polling and launches a new collector, and nothing here cancels it.
 */
fun watchPermissions(perms: List<String>, onGranted: () -> Unit) {
    // An empty list starts no polling, so onGranted is never called.
    if (perms.isEmpty()) return
    // If every name is unknown, types is empty and all() on it is true, so onGranted runs on the
    // first emission. For example, ["foo"] calls back at once.
    val types = perms.mapNotNull { name ->
        runCatching { PermissionType.valueOf(name.uppercase()) }.getOrNull()
    }

    // Start periodic polling
    PermissionMonitor.startPolling(types)

    // Collect state transitions from the monitor's flow
    // When the requested permissions go from not all granted to all granted, notify the caller
    PermissionMonitor.scope.launch {
        // Because this starts false, a first emission that is already all granted also calls
        // back.
        var wasAllGranted = false
        // A type missing from statusMap counts as not granted.
        PermissionMonitor.statusFlow.collect { statusMap ->
            val allGranted = types.all { type ->
                statusMap[type] == PermissionStatus.GRANTED
            }
            if (!wasAllGranted && allGranted) {
                onGranted()
            }
            // Because the last value is kept, a permission that is revoked and then granted again
            // calls onGranted again.
            wasAllGranted = allGranted
        }
    }
}
