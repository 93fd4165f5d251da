/*
 * Decodes one terms record from JSON with kotlinx.serialization.
 */
package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All fields default to null so absent keys still decode; _id and __v become id and v.
 */
@Serializable
data class TermsResponse(
    val type: String? = null,
    val title: String? = null,
    val description: String? = null,
    @SerialName("_id") val id: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    @SerialName("__v") val v: Int? = null
) {
    companion object
}
