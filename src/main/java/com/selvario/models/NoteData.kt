/*
 * Describes one note as serializable data; every property is nullable and defaults to null, so
 * decoding succeeds when any field is absent.
 */
package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The id property uses the JSON key "_id"; every other property keeps its Kotlin name as key.
 */
@Serializable
data class NoteData(
    @SerialName(value = "_id") val id: String? = null, // Note's unique ID
    val clickPassId: String? = null,
    val title: String? = null,
    val description: String? = null,
    val image: String? = null,
    val instructor: String? = null,
    val isPaid: Boolean? = null,
    val isPurchased: Boolean? = null,
    val totalPages: Int? = null,
    val topLeftChips: List<ChipData>? = null,
    val courseId: String? = null
)
