package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * One page of a course section; a missing hasNextPage reads false.
 */
@Serializable
data class CourseResponseWrapper(
    val courses: List<CourseData>? = null,
    val hasNextPage: Boolean = false,
    val nextCursor: String? = null
)
