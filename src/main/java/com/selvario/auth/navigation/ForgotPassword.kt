/*
 * Serializable holder of an optional email and phone number, both defaulting to null.
 */
package com.selvario.auth.navigation

import kotlinx.serialization.Serializable

@Serializable
data class ForgotPassword(
    val email: String? = null,
    val phoneNumber: String? = null
)
