/*
 * Holds the reply when fetching the next test question; every field has a default, so any absent
 * JSON key decodes as false or null.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class NextQuestionResponse(
    val success: Boolean = false,
    val hasNext: Boolean = false,
    val order: Int? = null,
    val totalQuestions: Int? = null,
    val question: TestQuestion? = null,
    val message: String? = null,
)
