package com.selvario.components.payment.esewa.models

import kotlinx.serialization.Serializable

/**
 * Only identifier has a default; decoding fails when any other key is absent.
 */
@Serializable
data class EsewaPaymentConfirmRequest(
    val otp: String,
    val totalAmount: String,         //total amount of the product
    val productId: String,           //unique ID of the product
    val productName: String,
    val callbackUrl: String,
    val environment: String,
    val identifier: String? = null
){
    companion object
}
