/*
 * Holds one immutable snapshot of a power source as a value type that kotlinx.serialization can
 * encode: charge level, time estimates, electrical readings, state flags, capacity counts and
 * identity strings.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * No property has a default value, so decoding needs every field to be present, and only
 * manufactureDate may be null.
 */
@Serializable
data class PowerSourceInfo(
    val name: String,
    val deviceName: String,
    val remainingCapacityPercent: Double,
    val timeRemainingEstimated: Double,
    val timeRemainingInstant: Double,
    val powerUsageRate: Double,
    val voltage: Double,
    val amperage: Double,
    val isPowerOnLine: Boolean,
    val isCharging: Boolean,
    val isDischarging: Boolean,
    val capacityUnits: String,
    val currentCapacity: Int,
    val maxCapacity: Int,
    val designCapacity: Int,
    val cycleCount: Int,
    val chemistry: String,
    val manufactureDate: String?,
    val manufacturer: String,
    val serialNumber: String,
    val temperature: Double,
)
