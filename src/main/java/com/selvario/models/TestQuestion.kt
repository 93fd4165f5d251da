/*
 * Describes one test question for JSON encoding and decoding with kotlinx.serialization, covering
 * its text, media links, options, marks and saved selection.
 */
package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property defaults to null, so JSON that lacks any key still decodes, and id maps to the
 * "_id" key.
 */
@Serializable
data class TestQuestion (
    @SerialName("_id")
    val id: String? = null,

    val type: String? = null,
    val questionText: String? = null,
    val questionImageUrl: String? = null,
    val options: List<TestOption>? = null,
    val explanation: String? = null,
    val difficulty: String? = null,
    val explanationImageUrl: String? = null,
    val positiveMarks: Double? = null,
    val negativeMarks: Double? = null,
    val tags: List<String>? = null,
    val questionVideoUrl: String? = null,
    val solutionVideoUrl: String? = null,
    val savedSelection: SavedSelection? = null
)
