/*
 * Serializable submit reply; success defaults to false, while message and data default to null.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class SubjectiveSubmitResponse(
    val success: Boolean = false,
    val message: String? = null,
    val data: SubjectiveSubmitData? = null,
)
