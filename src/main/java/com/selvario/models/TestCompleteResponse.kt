/*
 * Carries a finished test's marks, percentage, time taken and result date; every field is nullable
 * with a default, so absent keys still decode.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class TestCompleteResponse(
    val success: Boolean? = null,
    val totalMarksObtained: Double? = null,
    val percentage: Double? = null,
    val shouldShowSolution: Boolean? = true,
    val resultDate: String? = null,
    val timeTaken: Int? = null
)
