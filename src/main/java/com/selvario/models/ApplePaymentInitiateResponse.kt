/*
 * Serializable details of an initiated Apple payment; every field defaults to null, so JSON with
 * missing keys still decodes.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class ApplePaymentInitiateResponse(
    val purchaseOrderId: String? = null,
    val paymentInitiatedId: String? = null,
    val appleProductId: String? = null,
    val amount: Double? = null,
    val currency: String? = null,
    val productName: String? = null,
    val productType: String? = null
)
