/*
 * Holds the optional display data for one thumbnail: an image URL, a video preview, top-left and
 * bottom chip lists, a play-button flag, and color strings.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so decoding accepts input that omits any field, and a missing
 * field reads the same as an explicit null.
 */
@Serializable
data class ThumbnailWrapper (

    val thumbnailUrl: String? = null,
    val topLeftChips: List<ChipData>? = null,
    val bottomChips: List<ChipData>? = null,
    val showPlayButton: Boolean? = null,
    val videoPreview: String? = null,
    val accentColor: String? = null,
    val accentDarkColor: String? = null,
    val backgroundColor: String? = null,
    val backgroundDarkColor: String? = null,
    val playButtonColor: String? = null,
    val playButtonDarkColor: String? = null,
    val textColor: String? = null,

)
