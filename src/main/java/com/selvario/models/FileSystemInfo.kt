/*
 * Serializable snapshot of file stores and file descriptor counts; having no defaults, every field
 * must be present when decoding.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class FileSystemInfo(
    val fileStores: List<OSFileStoreInfo>,
    val openFileDescriptors: Long,
    val maxFileDescriptors: Long,
    val maxFileDescriptorsPerProcess: Long
)
