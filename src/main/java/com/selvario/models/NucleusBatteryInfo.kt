package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * Built positionally by FullDeviceInfoCollector; state is the text of the probe's state, the rest
 * may be null.
 */
@Serializable
data class NucleusBatteryInfo(
    val charge: Float?,
    val state: String,
    val isPresent: Boolean?,
    val cycleCount: Int?,
    val designCapacity: Float?,
    val fullChargeCapacity: Float?,
    val currentCapacity: Float?,
    val voltage: Float?,
    val temperature: Float?,
    val technology: String?,
    val health: Float?,
    val vendor: String?,
    val model: String?,
    val serialNumber: String?,
    val timeToFull: Long?,
    val timeToEmpty: Long?
)
