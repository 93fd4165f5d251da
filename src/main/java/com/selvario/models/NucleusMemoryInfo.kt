package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * Built positionally by FullDeviceInfoCollector; sizes in bytes, each may be null.
 */
@Serializable
data class NucleusMemoryInfo(
    val totalMemory: Long?,
    val usedMemory: Long?,
    val freeMemory: Long?,
    val availableMemory: Long?,
    val totalSwap: Long?,
    val usedSwap: Long?,
    val freeSwap: Long?
)
