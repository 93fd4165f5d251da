/*
 * Holds two optional success messages; fields absent from decoded input become null.
 */
package com.selvario.components.payment.esewa.models

import kotlinx.serialization.Serializable

@Serializable
data class EsewaTransactionMessage(
    val successMessage: String? = null,
    val technicalSuccessMessage: String? = null
)
