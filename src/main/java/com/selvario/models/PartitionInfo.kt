package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * One partition of a disk store, as OSHI reports it.
 */
@Serializable
data class PartitionInfo(
    val identification: String,
    val name: String,
    val type: String,
    val uuid: String,
    val size: Long,
    val major: Int,
    val minor: Int,
    val mountPoint: String
)
