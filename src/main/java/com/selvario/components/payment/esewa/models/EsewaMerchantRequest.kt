/*
 * Serializable payload of merchant id, secret, callback and environment, with every field private
 * so other Kotlin code cannot read it.
 */
package com.selvario.components.payment.esewa.models

import kotlinx.serialization.Serializable

@Serializable
data class EsewaMerchantRequest(
    private val merchantId: String,
    private val merchantSecret: String,
    private val callback: String,
    private val environment: String
)
