/*
 * Serializable record of one processor: package number, processor number, efficiency value and ID
 * string.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class PhysicalProcessorInfo(
    val physicalPackageNumber: Int,
    val physicalProcessorNumber: Int,
    val efficiency: Int,
    val idString: String
)
