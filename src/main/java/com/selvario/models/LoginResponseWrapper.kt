package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * The sign-in answer: the token and the student in data.
 */
@Serializable
data class LoginResponseWrapper(
    val success: Boolean? = null,
    val message: String? = null,
    val data: RegisterResponse? = null
)
