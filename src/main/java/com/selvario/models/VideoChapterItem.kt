/*
 * Serializable chapter entry whose start time defaults to zero and whose title and thumbnail URL
 * default to empty strings.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class VideoChapterItem(
    val startTime: Long = 0L,
    val title: String? = "",
    val thumbnailUrl: String? = ""
)
