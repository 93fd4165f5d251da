/*
 * Holds a student's enrollment, package, spending and time statistics as one serializable record.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * Each field defaults to null, so decoding input that omits a field leaves that statistic null
 * instead of failing.
 */
@Serializable
data class StudentStats(
    val totalEnrollments: Int? = null,
    val activeEnrollments: Int? = null,
    val completedCourses: Int? = null,
    val expiredEnrollments: Int? = null,
    val totalPackages: Int? = null,
    val activePackages: Int? = null,
    val completedPackages: Int? = null,
    val totalSpent: Double? = null,
    val totalPackageSpent: Double? = null,
    val totalCourseSpent: Double? = null,
    val totalTimeSpent: Double? = null,
    val averageCompletionRate: Double? = null
)
