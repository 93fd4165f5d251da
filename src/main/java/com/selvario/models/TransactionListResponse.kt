/*
 * Serializable reply wrapper: only success is required; message, statusCode and data fall back to
 * null when absent.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class TransactionListResponse(
    val success: Boolean,
    val message: String? = null,
    val statusCode: Int? = null,
    val data: TransactionListData? = null
)
