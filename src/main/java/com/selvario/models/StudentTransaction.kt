/*
 * Models one payment transaction for a purchase order as a kotlinx.serialization record; amount,
 * fee and refund fields default so payloads without them still decode.
 */
package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The id property maps to the JSON key "_id"; input lacking id, purchaseOrderId, status,
 * paymentGateway or createdAt fails to decode, as these have no defaults.
 */
@Serializable
data class StudentTransaction(
    @SerialName("_id") val id: String,
    val purchaseOrderId: String,
    val gatewayTransactionId: String? = null,
    val productType: String = "course",
    val status: String,
    val paymentGateway: String,
    val currency: String = "NPR",
    val originalAmount: Double = 0.0,
    val discountAmount: Double = 0.0,
    val paidAmount: Double = 0.0,
    val gatewayFeePercentage: Double = 0.0,
    val gatewayFeeAmount: Double = 0.0,
    val actualAmount: Double = 0.0,
    val refundedAt: String? = null,
    val refundAmount: Double = 0.0,
    val refundReason: String? = null,
    
    // Optional nested course details
    val courseDetails: TransactionCourseDetails? = null,
    
    val createdAt: String,
    val updatedAt: String? = null
)
