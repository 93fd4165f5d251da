/*
 * Serializable answer option with optional text or image; both flags default to false.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class AnswerDetailOption(
    val id: String? = null,
    val text: String? = null,
    val imageUrl: String? = null,
    val isCorrect: Boolean = false,
    val isSelected: Boolean = false
)
