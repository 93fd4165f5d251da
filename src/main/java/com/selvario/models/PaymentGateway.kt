/*
 * Describes one payment gateway's credentials, display text, enabled flag and manual payment
 * channels, where every field may be null.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * Null defaults let decoding succeed when any key is absent.
 */
@Serializable
data class PaymentGateway(
    val key: String? = null,
    val merchantId: String? = null,
    val secretKey: String? = null,
    val publicKey: String? = null,
    val phoneNumber: String? = null,
    val message: String? = null,
    val label: String? = null,
    val enabled: Boolean? = null,
    val instructions: String? = null,
    val channels: List<ManualPaymentChannel>? = null,
)
