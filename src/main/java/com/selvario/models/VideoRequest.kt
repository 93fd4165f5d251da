/*
 * Serializable video request with a required id and nullable optional fields.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class VideoRequest(
    val id: String,
    val p: List<Long>?,
    val q: String?,
    val r: String?,
    val platform: String?
)
