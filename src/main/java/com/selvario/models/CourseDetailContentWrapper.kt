/*
 * Serializable course content list plus success and purchase flags, each null when missing.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class CourseDetailContentWrapper(
    val success: Boolean? = null,
    val isPurchased: Boolean? = null,
    val data: List<CourseDetailContent>? = null
)
