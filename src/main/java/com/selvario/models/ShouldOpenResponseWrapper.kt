/*
 * Serializable response with optional success flag, message and ShouldOpenData payload.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class ShouldOpenResponseWrapper(
    val success: Boolean? = null,
    val message: String? = null,
    val data: ShouldOpenData? = null
)
