/*
 * Holds a list of StudentTransaction entries with its pagination and meta, all required during
 * deserialization.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class TransactionListData(
    val transactions: List<StudentTransaction>,
    val pagination: TransactionPagination,
    val meta: TransactionMeta
)
