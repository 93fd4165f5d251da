package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * Only deviceId must be present when decoding; every other field falls back to its default, with
 * ae defaulting to true.
 */
@Serializable
data class DeviceDetails(
    val base: Int?=null,
    val board: String? = null,
    val brand: String? = null,
    val deviceId: String,
    val fingerprint: String? = null,
    val host: String? = null,
    val id: String? = null,
    val incremental: String? = null,
    val manufacturer: String? = null,
    val model: String? = null,
    val sdk: Int? = null,
    val type: String? = null,
    val user: String? = null,
    val versionCode: String? = null,
    val ae: Boolean = true,
    val deviceType: String? = null
)
