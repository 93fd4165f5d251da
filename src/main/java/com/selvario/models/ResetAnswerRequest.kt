/*
 * Serializable request that carries only the id of the test whose answer should be reset.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class ResetAnswerRequest(
    val testId: String,
)
