/*
 * A serializable value whose course id and type may each be omitted, defaulting to null.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable
data class CourseDetail(val courseId: String? = null, val type: String? = null)
