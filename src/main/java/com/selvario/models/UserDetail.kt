package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * The student named in a Zoom signature response; every field defaults to null.
 */
@Serializable
data class UserDetail(
    val id: String? = null,
    val name: String? = null,
    val phone: String? = null,
    val email: String? = null
)
