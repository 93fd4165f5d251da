/*
 * Serializable progress of one enrollment, with an optional completion percentage and last access
 * time.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class EnrollmentProgress(
    val completionPercentage: Int? = null,
    val lastAccessedAt: String? = null,
)
