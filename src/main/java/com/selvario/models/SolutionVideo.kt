/*
 * Serializable video metadata where every field defaults to null, so absent keys still decode; id
 * reads the "_id" key.
 */
package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SolutionVideo(
    val videoAssetId: String? = null,
    @SerialName("_id") val id: String? = null,
    val thumbnailUrl: String? = null,
    val title: String? = null,
    val duration: Int? = null
)
