/*
 * Serializable value class whose parameters all have defaults, so OTP() builds with nothing set.
 */
package com.selvario.auth.navigation

import kotlinx.serialization.Serializable

@Serializable
data class OTP(
    val fullName: String? = null,
    val phone: String? = null,
    val password: String? = null,
    val email: String? = null,
    val initiatedId: String? = null,
    val isFromForgotPassword: Boolean? = false
)
