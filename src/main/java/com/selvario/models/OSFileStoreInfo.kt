/*
 * Serializable record of one file store's identity, mount details, and space and inode counts; no
 * field may be null.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class OSFileStoreInfo(
    val name: String,
    val volume: String,
    val label: String,
    val logicalVolume: String,
    val mount: String,
    val description: String,
    val type: String,
    val options: String,
    val uuid: String,
    val freeSpace: Long,
    val usableSpace: Long,
    val totalSpace: Long,
    val freeInodes: Long,
    val totalInodes: Long,
) {
    companion object
}
