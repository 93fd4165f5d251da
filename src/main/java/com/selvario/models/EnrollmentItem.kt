/*
 * Serializable record of one enrollment, tying the item's type and id to access, progress and
 * content.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * Each field defaults to null, so decoding accepts a missing key.
 */
@Serializable
data class EnrollmentItem(
    val enrollmentId: String? = null,
    val type: String? = null,
    val itemId: String? = null,
    val access: EnrollmentAccess? = null,
    val progress: EnrollmentProgress? = null,
    val enrolledAt: String? = null,
    val content: EnrollmentContent? = null,
)
