/*
 * Serializable video response; every field defaults to null, so absent keys decode without error.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class VideoRes(
    val statusCode: Int? = null,
    val message: String? = null,
    val data: VideoContentData? = null,
    val dataInfo: VideoInfo? = null,
    val isCompleted: Boolean? = null,
)
