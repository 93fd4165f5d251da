/*
 * Holds an eSewa transaction response; every field is nullable and defaults to null, so missing
 * keys still decode.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * Only source is mutable; totalAmount stays text.
 */
@Serializable
data class EsewaTransactionResponse(
	var source: String? = null,
	val productId: String? = null,
	val productName: String? = null,
	val totalAmount: String?= null,
	val environment: String? = null,
	val code: String? = null,
	val merchantName: String? = null,
	val transactionDetails: EsewaTransactionDetails? = null
)
