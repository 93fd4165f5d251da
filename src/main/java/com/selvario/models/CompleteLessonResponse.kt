/*
 * Lesson-completion result whose nullable fields default to null when keys are absent.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class CompleteLessonResponse(
    val success: Boolean? = null,
    val alreadyDone: Boolean? = null,
    val message: String? = null
)
