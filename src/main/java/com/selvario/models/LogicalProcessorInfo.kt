/*
 * Immutable serializable record placing one logical processor by core, package, NUMA node and
 * group.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class LogicalProcessorInfo(
    val processorNumber: Int,
    val physicalProcessorNumber: Int,
    val physicalPackageNumber: Int,
    val numaNode: Int,
    val processorGroup: Int
)
