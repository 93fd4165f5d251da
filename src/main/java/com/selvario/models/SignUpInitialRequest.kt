/*
 * Serializable sign-up payload of dial code, mobile, name and email, plus a mutable errorMessage.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class SignUpInitialRequest(
    val dialCode: String? = null,
    val mobile: String? = null,
    val name: String? = null,
    val email: String? = null,
    var errorMessage: String? = null
)
