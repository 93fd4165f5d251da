/*
 * The result of a profile update; both fields default to null.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class UpdateProfileResponseWrapper(
    val success: Boolean? = null,
    val message: String? = null
)
