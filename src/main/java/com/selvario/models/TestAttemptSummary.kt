/*
 * Describes one test attempt as decoded from serialized data.
 */
package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode to the null defaults; id is read from the "_id" key.
 */
@Serializable
data class TestAttemptSummary(
    @SerialName("_id") val id: String? = null,
    val attemptStatus: String? = null,
    val totalMarksObtained: Double? = null,
    val percentage: Double? = null,
    val timeTaken: Int? = null,
    val createdAt: String? = null
)
