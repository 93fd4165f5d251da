/*
 * Serializable memory snapshot with Long counts, a virtual-memory record and physical-memory list.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class MemoryInfo(
    val total: Long,
    val available: Long,
    val pageSize: Long,
    val virtualMemory: VirtualMemoryInfo,
    val physicalMemory: List<PhysicalMemoryInfo>
)
