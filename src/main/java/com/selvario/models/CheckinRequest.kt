/*
 * Declares a serializable data class where only platform, nonce, reason and appVersion have no
 * default; every other field defaults to null and may be absent when decoding.
 */
package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The SerialName on ecdhPublicKey makes its encoded key dh, so renaming the property leaves the
 * encoded form unchanged.
 */
@Serializable
data class CheckinRequest(
    val platform: String,
    val userId: String? = null,
    val nonce: String,
    val reason: String,
    val appVersion: String,
    val certChain: String? = null,
    val attestationObject: String? = null,
    val keyId: String? = null,
    val attestType: String? = null,
    val clientError: String? = null,
    @SerialName("dh")
    val ecdhPublicKey: String? = null,
    val integrityToken: String? = null,
    val desktopAttestation: String? = null,
    val deviceInfo: DeviceInfo? = null,
    val nucleus: NucleusFullDeviceInfo? = null,
    val codeSignature: CodeSignatureInfo? = null,
)
