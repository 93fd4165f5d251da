/*
 * Serializable record of one stored answer; each field defaults to null, so any may be absent.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class ResumedAnswer(
    val questionId: String? = null,
    val order: Int? = null,
    val selectedOptionIds: List<String>? = null,
    val textAnswer: String? = null,
    val status: String? = null
)
