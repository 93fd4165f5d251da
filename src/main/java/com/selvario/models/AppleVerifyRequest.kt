package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * Request body for verifying an Apple purchase.
 *
 * @param purchaseOrderId  ID of the purchase order
 * @param transactionId    Apple's transaction ID
 */
@Serializable
data class AppleVerifyRequest(
    val purchaseOrderId: String? = null,
    val transactionId: String? = null,
)
