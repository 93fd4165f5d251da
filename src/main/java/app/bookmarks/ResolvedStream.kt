/*
 * Immutable description of a playable stream: its URL and source type, plus optional DRM config,
 * request headers, videoId and pValue.
 */
package app.bookmarks

import com.selvario.models.DrmConfig
import com.selvario.models.MediaSourceType

/**
 * Only url and type must be given; headers defaults to an empty map and the other fields to null.
 */
data class ResolvedStream(
    val url: String,
    val type: MediaSourceType,
    val drmConfig: DrmConfig? = null,
    val headers: Map<String, String> = emptyMap(),
    val videoId: String? = null,
    val pValue: String? = null,
)
