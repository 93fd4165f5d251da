/*
 * Wraps a message and an optional list of payment gateways.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class PaymentGatewaysResponse(
    val message: String? = null,
    val data: List<PaymentGateway>? = null,
)
