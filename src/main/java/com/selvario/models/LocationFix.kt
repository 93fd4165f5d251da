package com.selvario.models

import kotlinx.serialization.Serializable

/** A point-in-time device location fix. */
@Serializable
data class LocationFix(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Double?,
    val altitude: Double?,
    val source: String,
    val timestampMs: Long
)
