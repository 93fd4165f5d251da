/*
 * Serializable request data with required type and purpose; email, dialCode and mobile default to
 * null, and errorMessage alone is mutable.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class OtpRequest(
    val type: String,
    val email: String? = null,
    val dialCode: String? = null,
    val mobile: String? = null,
    val purpose: String,
    var errorMessage: String? = null
)
