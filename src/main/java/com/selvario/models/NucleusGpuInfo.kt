package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * Built positionally by FullDeviceInfoCollector; memory sizes in bytes, each reading may be null.
 */
@Serializable
data class NucleusGpuInfo(
    val name: String?,
    val dedicatedVideoMemory: Long?,
    val dedicatedSystemMemory: Long?,
    val sharedSystemMemory: Long?,
    val usedMemory: Long?,
    val availableMemory: Long?,
    val vendor: String?,
    val driverVersion: String?,
    val driverDate: String?,
    val deviceId: String?,
    val vendorId: String?,
    val subsystemId: String?,
    val revision: String?,
    val description: String?
)
