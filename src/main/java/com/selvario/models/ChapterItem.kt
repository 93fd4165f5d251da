/*
 * Describes one course chapter entry read from serialized data, with its identifier taken from the
 * "_id" key and optional links to a parent item.
 */
package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates missing keys: the Boolean flags fall back to
 * false and everything else to null.
 */
@Serializable
data class ChapterItem(
    @SerialName("_id") val id: String? = null,
    val courseId: String? = null,
    val chapterId: String? = null,
    val itemType: String? = null,
    val title: String? = null,
    val description: String? = null,
    val order: Int? = null,
    val parentItemId: String? = null,
    val parentItemTitle: String? = null,
    val hasChildren: Boolean? = false,
    val childrenCount: Int? = null,
    val childrenTotalDuration: Long? = null,
    val isExpandedByDefault: Boolean? = false,
    val asset: AssetData? = null,
    val isFree: Boolean? = false,
    val duration: Long? = null,
    val isCompleted: Boolean? = false
)
