/*
 * Aggregate rating and enrollment totals; missing fields decode as null.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class EnrollmentStats(
    val averageRating: Double? = null,
    val totalReviews: Int? = null,
    val totalEnrollments: Int? = null
)
