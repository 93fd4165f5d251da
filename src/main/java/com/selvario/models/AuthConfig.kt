/*
 * Serializable auth settings requiring a primary login method; social providers default to an
 * empty list.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class AuthConfig(
    val primaryAuthSystem: LoginMethod,
    val socialAuthProviders: List<LoginMethod> = emptyList()
)
