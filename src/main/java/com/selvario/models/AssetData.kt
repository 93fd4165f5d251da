/*
 * Serializable asset record whose fields all default to null, so absent keys decode without error.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class AssetData(
    val url: String? = null,
    val thumbnailUrl: String? = null,
    val size: Long? = null,
    val duration: Long? = null,
    val pageCount: Int? = null,
    val mimeType: String? = null,
)
