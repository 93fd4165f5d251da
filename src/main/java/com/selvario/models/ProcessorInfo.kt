/*
 * Serializable snapshot of processor data: identity, frequencies, per-processor and cache lists,
 * feature flags, counts and event counters. No field has a default, so decoding fails unless every
 * field is present.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class ProcessorInfo(
    val processorIdentifier: ProcessorIdentifierInfo,
    val maxFreq: Long,
    val currentFreq: List<Long>,
    val logicalProcessors: List<LogicalProcessorInfo>,
    val physicalProcessors: List<PhysicalProcessorInfo>,
    val processorCaches: List<ProcessorCacheInfo>,
    val featureFlags: List<String>,
    val logicalProcessorCount: Int,
    val physicalProcessorCount: Int,
    val physicalPackageCount: Int,
    val contextSwitches: Long,
    val interrupts: Long
) {
    /**
     * Empty companion, so extension functions can be declared on it.
     */
    companion object
}
