/*
 * Decoded subjective test state; every field has a default, so keys missing from the JSON decode
 * as false or null.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class SubjectiveTestStateResponse(
    val success: Boolean = false,
    val test: SubjectiveTestInfo? = null,
    val submissionWindow: SubmissionWindow? = null,
    val resultVisible: Boolean = false,
    val attempt: SubjectiveAttemptInfo? = null
)
