/*
 * Serializable success flag and single course detail, each null when missing.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class CourseDetailResponseWrapper(
    val success: Boolean? = null,
    val data: CourseDetailResponse? = null
)
