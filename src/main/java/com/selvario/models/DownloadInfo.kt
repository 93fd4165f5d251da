/*
 * Describes a download's progress, status and local path, with an optional callback that cancels
 * it.
 */
package com.selvario.models

data class DownloadInfo(
    val hlsId: String? = null,
    val progress: Float = 0f,
    val status: DownloadStatus = DownloadStatus.NOT_DOWNLOADED,
    val localPath: String? = null,
    val cancelAction: (() -> Unit)? = null
)
