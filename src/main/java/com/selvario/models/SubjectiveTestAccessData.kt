/*
 * Payload for a subjective test's access state; every field has a default, so JSON omitting any
 * key still decodes.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class SubjectiveTestAccessData(
    val test: SubjectiveTestInfo? = null,
    val submissionWindow: SubmissionWindow? = null,
    val resultVisible: Boolean = false,
    val attempt: SubjectiveAttemptInfo? = null
)
