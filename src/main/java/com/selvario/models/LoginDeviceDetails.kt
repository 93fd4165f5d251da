/*
 * Holds optional device details as a kotlinx-serializable data class; every field is nullable with
 * a default, so any subset can be given.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * Omitted string fields default to empty text, but deviceId, sdk and base default to null.
 */
@Serializable
data class LoginDeviceDetails(
    val deviceId: String? = null,
    val model: String? = "",
    val id: String? = "",
    val sdk: Int? = null,
    val manufacturer: String? = "",
    val brand: String? = "",
    val user: String? = "",
    val type: String? = "",
    val base: Int? = null,
    val incremental: String? = "",
    val board: String? = "",
    val host: String? = "",
    val fingerprint: String? = "",
    val versionCode: String? = "",
)
