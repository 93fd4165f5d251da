/*
 * Carries one disk's name, file system, mount point, space totals, kind and flags; every field
 * nullable.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * The generated serializer maps each field by its property name.
 */
@Serializable
data class NucleusDiskInfo(
    val name: String?,
    val fileSystem: String?,
    val mountPoint: String?,
    val totalSpace: Long?,
    val availableSpace: Long?,
    val kind: String?,
    val isRemovable: Boolean?,
    val isReadOnly: Boolean?,
)
