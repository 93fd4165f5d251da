/*
 * Serializable response holding a success flag, count, purchase flag and ChapterItem list, each
 * left null when absent from the JSON.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class ChapterItemsResponse(
    val success: Boolean? = null,
    val count: Int? = null,
    val isPurchased: Boolean? = null,
    val data: List<ChapterItem>? = null
) {
    companion object
}
