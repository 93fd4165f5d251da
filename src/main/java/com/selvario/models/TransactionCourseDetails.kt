/*
 * Holds optional course summary fields, each defaulting to null when absent.
 */
package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * id maps to the serialized key _id.
 */
@Serializable
data class TransactionCourseDetails(
    @SerialName("_id") val id: String? = null,
    val title: String? = null,
    val thumbnail: String? = null,
    val slug: String? = null
)
