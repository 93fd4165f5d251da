/*
 * Holds a serializable list of downloaded video metadata and its last-update time.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class DownloadedVideosDatabase(
    val videos: List<DownloadedVideoMeta> = emptyList(),
    val lastUpdatedMs: Long = 0L,
)
