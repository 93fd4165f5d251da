/*
 * Holds an access token and a refresh token together as one serializable pair.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class AuthTokens(
    val accessToken: String,
    val refreshToken: String
)
