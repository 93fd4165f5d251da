package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * The student of the profile response; every field defaults to null.
 */
@Serializable
data class ProfileUser(
    val fullName: String? = null,
    val gender: String? = null,
    val dob: String? = null,
    val address: String? = null,
    val city: String? = null,
    val country: String? = null,
    val email: String? = null,
    val dialcode: String? = null,
    val mobile: String? = null,
    val avatar: String? = null,
    val profileImage: String? = null,
    val device: List<DeviceEntry>? = null
)
