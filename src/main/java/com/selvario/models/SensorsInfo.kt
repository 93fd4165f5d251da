/*
 * Serializable sensor snapshot with no defaults, so decoding needs every field present.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class SensorsInfo(
    val cpuTemperature: Double,
    val fanSpeeds: List<Int>,
    val cpuVoltage: Double
)
