package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A subjective test as the server describes it; id is read from "_id".
 */
@Serializable
data class SubjectiveTestInfo(
    @SerialName("_id") val id: String? = null,
    val title: String? = null,
    val description: String? = null,
    val instruction: String? = null,
    val questionPdf: PdfRefInfo? = null,
    val solutionPdf: PdfRefInfo? = null,
    val startDate: String? = null,
    val endDate: String? = null,
    val resultDate: String? = null,
    val durationMinutes: Int? = null,
    val totalMarks: Double? = null,
)
