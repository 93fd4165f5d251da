/*
 * Decoded reply for starting or resuming a test attempt; each field defaults to null, so keys
 * missing from the payload decode as null.
 */
package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The payload key firstQuestion fills the question property.
 */
@Serializable
data class TestStartResponse(
    val success: Boolean? = null,
    val attemptId: String? = null,
    @SerialName("firstQuestion")
    val question: TestQuestion? = null,
    val currentQuestionOrder: Int? = null,
    val totalQuestions: Int? = null,
    val duration: Int? = null,
    val answers: List<ResumedAnswer>? = null,
    val isResuming: Boolean? = null,
    val elapsedSecs: Int? = null,
    val remainingSeconds: Int? = null,
    val isPracticeMode: Boolean? = null
)
