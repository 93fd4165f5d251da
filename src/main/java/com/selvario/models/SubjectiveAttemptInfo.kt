/*
 * Carries one subjective attempt's submission, lateness, grading and feedback data for kotlinx
 * serialization; every field is nullable and defaults to null, so absent keys decode without
 * error.
 */
package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serialized key "_id" fills the id property.
 */
@Serializable
data class SubjectiveAttemptInfo(
  @SerialName("_id") val id: String? = null,
  val answerPdf: PdfRefInfo? = null,
  val submittedAt: String? = null,
  val isLateSubmission: Boolean? = null,
  val lateBySeconds: Int? = null,
  val status: String? = null,
  val checkedPdf: PdfRefInfo? = null,
  val marksObtained: Double? = null,
  val totalMarksSnapshot: Double? = null,
  val feedbackVideo: SubjectiveFeedbackVideo? = null,
)
