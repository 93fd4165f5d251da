/*
 * Holds a serializable snapshot of a machine's operating system, hardware identifiers, power,
 * display and locale details, with AllHardwareInfo optionally nested for more detail.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * Only the three OS fields are required, and every other field defaults to null or an empty list,
 * so callers can leave out values they could not read.
 */
@Serializable
data class DeviceInfo(
    val osName: String,
    val osVersion: String,
    val osArch: String,
    val hostName: String? = null,
    val motherboardSerial: String? = null,
    val motherboardManufacturer: String? = null,
    val motherboardModel: String? = null,
    val inDepthThings: AllHardwareInfo? = null,
    val diskSerials: List<String> = emptyList(),
    val cpuId: String? = null,
    val cpuModel: String? = null,
    val totalRamBytes: Long? = null,
    val ramModuleSerials: List<String> = emptyList(),
    val macAddresses: List<String> = emptyList(),
    val hasBattery: Boolean? = null,
    val batteryPercent: Int? = null,
    val isCharging: Boolean? = null,
    val displayCount: Int? = null,
    val isLikelyLaptop: Boolean? = null,
    val isVirtualMachine: Boolean? = null,
    val locale: String? = null,
    val timeZone: String? = null
)
