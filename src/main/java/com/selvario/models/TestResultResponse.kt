/*
 * Holds the result of one test attempt for kotlinx serialization, carrying scores, percentage,
 * timing, answer counts, solution videos, per-answer results and paging fields.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input that lacks any key still decodes: success falls back to
 * false and every other field to null.
 */
@Serializable
data class TestResultResponse(
    val success: Boolean = false,
    val attemptId: String? = null,
    val testId: String? = null,
    val totalMarksObtained: Double? = null,
    val totalMarks: Double? = null,
    val solutionVideos: List<SolutionVideo>? = null,
    val percentage: Double? = null,
    val timeTaken: Int? = null,
    val startedAt: String? = null,
    val completedAt: String? = null,
    val totalQuestions: Int? = null,
    val correctCount: Int? = null,
    val wrongCount: Int? = null,
    val skippedCount: Int? = null,
    val count: Int? = null,
    val hasNextPage: Boolean? = null,
    val nextCursor: String? = null,
    val answers: List<TestAnswerResult>? = null
)
