/*
 * Response envelope with a required success flag; message, statusCode and data default to null
 * when missing.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class TransactionDetailResponse(
    val success: Boolean,
    val message: String? = null,
    val statusCode: Int? = null,
    val data: TransactionDetailData? = null
)
