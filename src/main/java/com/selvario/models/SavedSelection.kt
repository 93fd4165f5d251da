/*
 * Serializable saved answer holding chosen option ids, free text and status.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class SavedSelection(
    val selectedOptionIds: List<String>? = null,
    val textAnswer: String? = null,
    val status: String? = null,
)
