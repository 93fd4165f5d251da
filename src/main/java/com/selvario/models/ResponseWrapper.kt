/*
 * Generic serializable envelope that pairs an optional status code and message with a payload of
 * type T, all null by default.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class ResponseWrapper<T>(
    val statusCode: Int? = null,
    val message: String? = null,
    val data: T? = null
)
