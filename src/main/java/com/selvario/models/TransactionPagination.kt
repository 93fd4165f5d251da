/*
 * Serializable paging details; no field has a default, so decoding fails when any one is missing.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class TransactionPagination(
    val total: Int,
    val totalPages: Int,
    val currentPage: Int,
    val limit: Int,
    val hasMore: Boolean
)
