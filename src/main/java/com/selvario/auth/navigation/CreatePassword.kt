/*
 * Serializable holder of an optional name, email and phone number plus a nullable flag; every
 * field has a default.
 */
package com.selvario.auth.navigation

import kotlinx.serialization.Serializable

@Serializable
data class CreatePassword(
    val fullName: String? = null,
    val email: String? = null,
    val phoneNumber: String? = null,
    val isFromForgotPassword: Boolean? = false
)
