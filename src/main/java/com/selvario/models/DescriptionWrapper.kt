/*
 * Serializable description content in which every field may be omitted, with maxLines defaulting
 * to four.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class DescriptionWrapper(
    val shortDescription: String? = null,
    val description: String? = null,
    val chips: List<ChipData>? = null,
    val title: String? = null,
    val maxLines: Int? = 4,
)
