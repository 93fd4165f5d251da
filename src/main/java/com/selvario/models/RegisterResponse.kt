/*
 * Holds a user and two tokens; any absent field decodes as null.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class RegisterResponse(
    val user: LoginResponseUser? = null,
    val accessToken: String? = null,
    val refreshToken: String? = null
)
