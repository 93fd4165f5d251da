/*
 * Serializable order and status pair; both default to null, so either may be absent when decoding.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class QuestionStatusItem(
    val order: Int? = null,
    val status: String? = null
) {
    companion object
}
