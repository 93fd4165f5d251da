/*
 * Holds one video entry of a chapter; every field has a default, so keys missing from the input
 * decode to null or false.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class ChapterVideoItem(
    val id: String? = null,
    val title: String? = null,
    val thumbnail: String? = null,
    val duration: Int? = null,
    val isFree: Boolean = false,
    val isCompleted: Boolean = false,
    val type: String? = null,
)
