/*
 * Serializable record of one answered question: its text and options, the user's selection or text
 * answer, the correct answer, marks, explanation media, status and time spent.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates absent keys: success falls back to false and
 * all others to null.
 */
@Serializable
data class AnswerDetailResponse(
    val success: Boolean = false,
    val order: Int? = null,
    val questionText: String? = null,
    val questionImageUrl: String? = null,
    val type: String? = null,
    val options: List<AnswerDetailOption>? = null,
    val userSelectedOptionIds: List<String>? = null,
    val userTextAnswer: String? = null,
    val correctAnswerText: String? = null,
    val isCorrect: Boolean? = null,
    val marksObtained: Double? = null,
    val positiveMarks: Double? = null,
    val negativeMarks: Double? = null,
    val explanation: String? = null,
    val explanationImageUrl: String? = null,
    val solutionVideoUrl: String? = null,
    val status: String? = null,
    val timeSpentSecs: Int? = null
)
