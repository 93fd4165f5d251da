/*
 * Holds one notice decoded from JSON by kotlinx.serialization; every property is nullable with a
 * null default, so missing keys decode to null.
 */
package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON keys _id and date map to id and createdAt; every other property uses its own name as key.
 */
@Serializable
data class NoticeData(
    @SerialName("_id") val id: String? = null,
    val clickPassId: String? = null,
    val title: String? = null,
    val description: String? = null,
    val image: String? = null,
    val instructor: String? = null,
    val topLeftChips: List<ChipData>? = null,
    val courseId: String? = null,
    val type: String? = null,
    @SerialName("date") val createdAt: String? = null,
    val color: String? = null,
    val darkColor: String? = null,
    val textColor: String? = null,
    val darkTextColor: String? = null,
    val clickType: String? = null,
    val link: String? = null,
    val attachments: List<NoticeAttachment>? = null
) {
    /**
     * An empty companion lets extensions be declared on NoticeData.Companion and called as
     * NoticeData.name().
     */
    companion object
}
