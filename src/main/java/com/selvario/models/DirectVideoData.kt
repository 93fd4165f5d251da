/*
 * Holds one video entry's id, text, image, link, duration, chip lists and color strings for
 * kotlinx.serialization, with every property nullable and defaulted so absent keys still decode.
 */
package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key "_id" fills id; vertical falls back to false when absent, every other property to
 * null.
 */
@Serializable
data class DirectVideoData(
    @SerialName("_id")
    val id: String? = null,

    val title: String? = null,
    val description: String? = null,
    val image: String? = null,
    val vertical: Boolean? = false,
    val videoLink: String? = null,
    val duration: Long? = null,

    val topLeftChips: List<ChipData>? = null,
    val thumbnailBottomChips: List<ChipData>? = null,

    val gradientColors: List<String>? = null,
    val playButtonColor: String? = null,
    val playButtonDarkColor: String? = null,
    val textColor: String? = null,
    val darkTextColor: String? = null
)
