/*
 * Holds one page of enrollment items plus its paging cursor and status flags.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so keys missing from the input still decode.
 */
@Serializable
data class EnrollmentResponseWrapper(
    val success: Boolean? = null,
    val cached: Boolean? = null,
    val hasNextPage: Boolean? = null,
    val nextCursor: String? = null,
    val count: Int? = null,
    val data: List<EnrollmentItem>? = null
)
