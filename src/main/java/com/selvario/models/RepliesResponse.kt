/*
 * Serializable replies-page response where every field is nullable with a null default, so missing
 * JSON keys decode without error.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class RepliesResponse(
    val statusCode: Int? = null,
    val message: String? = null,
    val data: RepliesPageData? = null
)
