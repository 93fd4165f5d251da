/*
 * Wraps a RegisterResponse with status fields; JSON key "Code" fills code, and missing data
 * decodes as null.
 */
package com.selvario.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

@Serializable
data class RegResponseWrapper(
    val statusCode: Int,
    val message: String,
    @SerialName("Code") val code: Int,
    val data: RegisterResponse? = null
)
