/*
 * Carries an instructor screen's data, courses and color strings; each field defaults to null, so
 * kotlinx serialization accepts payloads missing any key.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class InstructorScreenResponse(
    val instructorData: InstructorDataResponse? = null,
    val courses: List<InstructorCourseItem>? = null,
    val accentColor: String? = null,
    val accentDarkColor: String? = null,
    val textColor: String? = null,
    val textDarkColor: String? = null,
)
