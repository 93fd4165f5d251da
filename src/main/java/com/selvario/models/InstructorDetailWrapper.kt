/*
 * Serializable instructor detail record; every field defaults to null, so keys absent from the
 * input decode as null.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class InstructorDetailWrapper(
    val instructor: InstructorInfo? = null,
    val bio: String? = null,
    val totalCourses: Int? = null,
    val totalStudents: Int? = null,
    val socialLinks: List<SocialLink>? = null
)
