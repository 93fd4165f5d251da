/*
 * Holds an answer result: its correctness, marks and solution links, plus general success, message
 * and status fields.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so JSON missing any of these keys still decodes.
 */
@Serializable
data class AnswerResponse(
    val success: Boolean? = null,
    val message: String? = null,
    val status: String? = null,

    val isCorrect: Boolean? = null,
    val marksObtained: Double? = null,
    val correctOptionIds: List<String>? = null,
    val correctAnswerText: String? = null,
    val explanation: String? = null,
    val explanationImageUrl: String? = null,
    val solutionVideoUrl: String? = null,
)
