/*
 * Decodes an enrollment record with kotlinx.serialization, where every field defaults to null and
 * the JSON key _id maps to id.
 */
package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EnrollmentContent(
    @SerialName("_id") val id: String? = null,
    val title: String? = null,
    val slug: String? = null,
    val thumbnail: String? = null,
    val image: String? = null,
    val level: String? = null,
    val totalCourses: Int? = null,
    val instructors: List<InstructorInfo>? = null,
    val savingsInfo: SavingsInfo? = null,
    val stats: EnrollmentStats? = null,
) {
    /**
     * Has no backing field, so it is not serialized; null and blank names are dropped and null is
     * returned when none remain, so names A and B give "by A, B".
     */
    val byline: String?
        get() = instructors?.mapNotNull { it.name }
            ?.filter { it.isNotBlank() }
            ?.takeIf { it.isNotEmpty() }
            ?.let { "by ${it.joinToString(", ")}" }
}
