/*
 * Holds the result for one answered test question: the user's answer, the correct answer, marks
 * and explanation, each optional and defaulting to null.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * The generated serializer matches properties by name, and any key missing from the input decodes
 * to null instead of failing.
 */
@Serializable
data class TestAnswerResult(
    val order: Int? = null,
    val questionText: String? = null,
    val type: String? = null,
    val userSelectedOptionIds: List<String>? = null,
    val userTextAnswer: String? = null,
    val correctAnswerText: String? = null,
    val isCorrect: Boolean? = null,
    val marksObtained: Double? = null,
    val correctOptionIds: List<String>? = null,
    val explanation: String? = null,
    val solutionVideoUrl: String? = null,
    val status: String? = null
)
