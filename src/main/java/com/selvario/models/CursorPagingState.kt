/*
 * Immutable snapshot of cursor-paginated list state: the items loaded so far, loading and error
 * flags, and the next-page cursor.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * The defaults describe an empty, idle state with no error; encoding or decoding needs a
 * serializer for T.
 */
@Serializable
data class CursorPagingState<T>(
    val items: List<T> = emptyList(),
    val isLoading: Boolean = false,
    val isPaginating: Boolean = false,
    val isError: Boolean = false,
    val errorMessage: String? = null,
    val hasNextPage: Boolean = false,
    val nextCursor: String? = null
)
