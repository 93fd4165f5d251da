package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * A partial profile update; null fields are left unchanged.
 */
@Serializable
data class UpdateProfileRequest(
    val name: String? = null,
    val gender: String? = null,
    val dob: String? = null,
    val address: String? = null,
    val city: String? = null,
    val country: String? = null
)
