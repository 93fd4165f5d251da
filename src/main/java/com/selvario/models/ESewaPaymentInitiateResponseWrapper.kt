/*
 * Serializable payment-initiation reply envelope; missing fields decode as null, except
 * customESewa, which defaults to true.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class ESewaPaymentInitiateResponseWrapper(
    val success: Boolean? =null,
    val message: String? = null,
    val customESewa: Boolean? = true,
    val data: ESewaPaymentInitiateResponse? = null
)
