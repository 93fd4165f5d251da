/*
 * Serializable check-in result with verification status, security level, platform and optional
 * policy details.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * Only verified, secLevel and platform must be present when decoding, because every other field
 * has a default.
 */
@Serializable
data class CheckinData(
    val verified: Boolean,
    val secLevel: String,
    val platform: String,
    val permissionsRequired: List<String>? = null,
    val monitoringPolicy: MonitoringPolicy? = null,
    val reRegistrationRequired: Boolean = false,
    val policyViolation:String? = null
)
