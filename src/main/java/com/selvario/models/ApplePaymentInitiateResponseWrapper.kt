/*
 * Envelope pairing an optional success flag and message with the payment initiation details in
 * data.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class ApplePaymentInitiateResponseWrapper(
    val success: Boolean? = null,
    val message: String? = null,
    val data: ApplePaymentInitiateResponse? = null
)
