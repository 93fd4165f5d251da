/*
 * Serializable record of a volume group's physical volume names and logical volumes keyed by name;
 * sets drop duplicates.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class LogicalVolumeGroupInfo(
    val name: String,
    val physicalVolumes: Set<String>,
    val logicalVolumes: Map<String, Set<String>>
)
