package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * Response body returned after verifying an Apple purchase.
 */
@Serializable
data class AppleVerifyResponse(
    val purchaseOrderId: String? = null,
    val transactionId: String? = null,
    val enrollmentId: String? = null,
    val productName: String? = null,
    val productType: String? = null,
    val amount: Double? = null,
    val alreadyProcessed: Boolean? = null,
)
