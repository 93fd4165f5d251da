package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * primaryAuthSystem is required when decoding; missing socialAuthProviders becomes an empty list.
 */
@Serializable
data class AuthConfig(
    val primaryAuthSystem: AuthSystem,
    val socialAuthProviders: List<AuthSystem> = emptyList()
)
