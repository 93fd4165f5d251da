/*
 * Submission permission; a missing canSubmit decodes as false, and reason defaults to null.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class SubmissionWindow(
    val canSubmit: Boolean = false,
    val reason: String? = null
)
