/*
 * Serializable request body carrying an id and a nullable platform.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class QuizRequest(
    val id: String,
    val platform: String?,
)
