/*
 * Serializable verification data with the same contact fields as OtpRequest, plus a required otp
 * string; every property is read-only.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class OtpVerifyRequest(
    val type: String,
    val email: String? = null,
    val dialCode: String? = null,
    val mobile: String? = null,
    val purpose: String,
    val otp: String
)
