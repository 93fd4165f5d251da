/*
 * Serializable pair of an optional authentication flag and an optional StatusUser; both default to
 * null when absent.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class StatusAuth(
    val isAuthenticated: Boolean? = null,
    val user: StatusUser? = null
)
