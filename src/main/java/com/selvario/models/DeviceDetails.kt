/*
 * Holds a device's hardware, build and OS properties as one serializable record, where deviceId is
 * the only value a caller must supply.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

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
    val deviceType: String? = null,
    val cores: Int? = null,
    val cpu: String? = null,
    val os: String? = null,
    val product: String? = null,
    val serialNumber: String? = null,
    val kernalVersion: String? = null,
    val name: String? = null,
    val displayVersion: String? = null,
    val buildNumber: Int? = null,
    val soc: String? = null,
    val release: String? = null,
    val androidplatform: Boolean? = null,
    val deviceName: String? = null
)
