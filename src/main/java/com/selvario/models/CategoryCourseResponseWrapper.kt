/*
 * Serializable page of CourseData items: absent JSON fields decode to null, except hasNextPage,
 * which becomes false.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class CategoryCourseResponseWrapper(
    val title: String? = null,
    val message: String? = null,
    val hasNextPage: Boolean = false,
    val nextCursor: String? = null,
    val data: List<CourseData>? = null
)
