/*
 * Serializable group of direct videos with display text and a show-more flag; every field defaults
 * to null, and the "_id" key maps to id.
 */
package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DirectVideoResponseWrapper(
    @SerialName("_id") val id: String? = null,
    val title: String? = null,
    val description: String? = null,
    val image: String? = null,
    val shouldShowMore: Boolean? = null,
    val videos: List<DirectVideoData>? = null
)
