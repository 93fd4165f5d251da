/*
 * Carries one page of chapter video items with purchase and paging fields; keys absent from the
 * input decode to these defaults.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class ChapterVideosResponseWrapper(
    val data: List<ChapterVideoItem>? = null,
    val isPurchased: Boolean = false,
    val hasNextPage: Boolean = false,
    val nextCursor: String? = null,
)
