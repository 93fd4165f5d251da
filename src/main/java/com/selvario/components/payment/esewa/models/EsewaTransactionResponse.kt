/*
 * Holds an eSewa transaction result. Every field defaults to null, so partial input still decodes.
 * The total amount stays a string, and only source can be changed after decoding.
 */
package com.selvario.components.payment.esewa.models

import kotlinx.serialization.Serializable

@Serializable
data class EsewaTransactionResponse(
    val productId: String? = null,
    val productName: String? = null,
    val totalAmount: String? = null,
    val code: String? = null,
    val message: EsewaTransactionMessage? = null,
    val transactionDetails: EsewaTransactionDetails? = null,
    val merchantName: String? = null,
    var source: String? = null
)
