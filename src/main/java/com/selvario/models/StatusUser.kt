package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * The signed-in student in the status response; every field defaults to null.
 */
@Serializable
data class StatusUser(
    val id: String? = null,
    val fullName: String? = null,
    val email: String? = null,
    val role: String? = null,
    val avatar: String? = null,
    val mobile: String? = null
)
