/*
 * Serializable reply holding a code, message texts and nested transaction details; every field
 * defaults to null, so JSON missing any key still decodes.
 */
package com.selvario.components.payment.esewa.models

import kotlinx.serialization.Serializable

@Serializable
data class EsewaPaymentConfirmResponse(
    val code: Int? = null,
    val message: String? = null,
    val transactionDetails: EsewaTransactionDetails? = null,
    val successMessage: String? = null,
    val errorMessage: String? = null
)
