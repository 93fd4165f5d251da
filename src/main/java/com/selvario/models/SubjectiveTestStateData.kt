/*
 * Serializable state of a subjective test, built from optional nested parts.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys missing from input decode as null or false.
 */
@Serializable
data class SubjectiveTestStateData(
    val test: SubjectiveTestInfo? = null,
    val submissionWindow: SubmissionWindow? = null,
    val resultVisible: Boolean = false,
    val attempt: SubjectiveAttemptInfo? = null
)
