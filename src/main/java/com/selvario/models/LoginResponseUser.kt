package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * The student in a sign-in or registration response; every field defaults to null.
 */
@Serializable
data class LoginResponseUser(
    val id: String? = null,
    val fullName: String? = null,
    val email: String? = null,
    val role: String? = null,
    val avatar: String? = null,
    val mobile: String? = null
)
