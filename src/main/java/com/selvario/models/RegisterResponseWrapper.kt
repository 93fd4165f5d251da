/*
 * Serializable envelope holding an optional success flag, message and registration payload; each
 * field defaults to null.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class RegisterResponseWrapper(
    val success: Boolean? = null,
    val message: String? = null,
    val data: RegisterResponse? = null
)
