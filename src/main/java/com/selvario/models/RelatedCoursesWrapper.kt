/*
 * Serializable course group whose title defaults to "Related Courses" only when the field is
 * absent.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class RelatedCoursesWrapper(
    val title: String? = "Related Courses",
    val courses: List<CourseData>? = null
)
