/*
 * Describes a chapter decoded by kotlinx.serialization; the JSON key _id fills id, and absent
 * fields stay null except isExpanded, which defaults to false.
 */
package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChapterData(
    @SerialName("_id") val id: String? = null,
    val title: String? = null,
    val itemCount: Int? = null,
    val publishedItems: Int? = null,
    val duration: Long? = null,
    val isExpanded: Boolean? = false
) {
    companion object
}
