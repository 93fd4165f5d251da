/*
 * Holds one device record decoded with kotlinx.serialization; its details stay a raw JSON string
 * until decoded.
 */
package com.selvario.models

import app.auth.NetworkModule
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All properties default to null, so missing keys decode to null; "_id" and "deviceDetails" map to
 * renamed properties.
 */
@Serializable
data class DeviceEntry(
    @SerialName("_id") val id: String? = null,
    val deviceName: String? = null,
    val deviceId: String? = null,
    val deviceType: String? = null,
    val deviceStatus: Boolean? = null,
    val devicePublicIp: String? = null,
    val deviceToken: String? = null,
    val lastLoggedIn: String? = null,
    @SerialName("deviceDetails") val deviceDetailsJson: String? = null
) {
    // The details arrive as a JSON string and are decoded on demand.
    fun getDeviceDetails(): DeviceDetails? {
        // Returns null when no details string is present and decodes again on every call.
        return deviceDetailsJson?.let {
            // Malformed JSON makes decodeFromString throw instead of returning null.
            NetworkModule.jsonFormat.decodeFromString(DeviceDetails.serializer(), it)
        }
    }
}
