package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * Checkin API response payload.
 */
@Serializable
data class CheckinResponse(
    val success: Boolean,
    val message: String? = null,
    val data: CheckinData? = null
)
