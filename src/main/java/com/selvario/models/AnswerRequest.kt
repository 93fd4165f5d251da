/*
 * Serializable answer submission keyed by order, with option IDs and text defaulting empty.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class AnswerRequest(
    val order: Int,
    val selectedOptionIds: List<String> = emptyList(), // IDs of selected options
    val textAnswer: String = ""
)
