/*
 * Serializable details of a submitted attempt, including lateness; any field absent when decoded
 * stays null.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class SubjectiveSubmitData(
    val attemptId: String? = null,
    val submittedAt: String? = null,
    val isLateSubmission: Boolean? = null,
    val lateBySeconds: Int? = null,
    val answerPdf: PdfRefInfo? = null,
)
