package com.selvario.models

import kotlinx.serialization.Serializable

/** A chapter item the video viewer was asked to open that is not a note, for the screen to play or route. */
@Serializable
data class PlaybackInfo(
    val videoId: String,
    val parentLabel: String,
    val itemId: String?,
    val type: ContentType?
)
