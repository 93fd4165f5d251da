/*
 * Carries an eSewa payment initiation reply as serializable fields that are all nullable and
 * default to null, so a payload missing any key still decodes.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class ESewaPaymentInitiateResponse(
    val purchaseOrderId: String? = null,
    val paymentInitiateId: String? = null,
    val amount: String? = null,
    val currency: String? = null,
    val productName: String? = null,
    val imageUrl: String? = null,
    val merchantId: String? = null,
    val callbackUrl: String? = null
)
