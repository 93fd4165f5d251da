/*
 * Serializable record of one memory module: bank label, capacity, clock speed, maker, type, part
 * and serial numbers.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class PhysicalMemoryInfo(
    val bankLabel: String,
    val capacity: Long,
    val clockSpeed: Long,
    val manufacturer: String,
    val memoryType: String,
    val partNumber: String,
    val serialNumber: String
)
