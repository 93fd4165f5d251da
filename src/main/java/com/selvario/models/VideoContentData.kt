/*
 * Decodes a video item's content from short JSON keys into named properties; every field defaults
 * to null, so any key may be absent.
 */
package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VideoContentData(
    @SerialName("b") val videoId: String? = null,
    @SerialName("r") val title: String? = null,
    @SerialName("s") val durations: List<Long>? = null,
    @SerialName("t") val url: String? = null,
    @SerialName("u") val type: String? = null,
    @SerialName("v") val previewUrl: String? = null,
    @SerialName("p") val keyId: String? = null,
    @SerialName("w") val keyParts: List<Long>? = null,
    @SerialName("x") val quality: String? = null,
    @SerialName("z") val codec: String? = null,
    @SerialName("ze") val error: ErrorData? = null,
    @SerialName("e") val format: String? = null,
    @SerialName("m") val caption: String? = null,
    @SerialName("c") val channel: String? = null,
    @SerialName("o") val description: String? = null,
    val name: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val studentId: String? = null
)
