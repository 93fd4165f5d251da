/*
 * Serializable reply that carries one test question and its order number.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so JSON with missing keys still decodes.
 */
@Serializable
data class TestQuestionByOrderResponse(
    val success: Boolean? = null,
    val order: Int? = null,
    val question: TestQuestion? = null
)
