/*
 * Serializable interval and overlay settings; missing fields decode to zero and false.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class MonitoringPolicy(
    val photoCaptureIntervalSeconds: Int = 0,
    val locationIntervalSeconds: Int = 0,
    val enableCameraOverlay: Boolean = false
)
