/*
 * Serializable PDF reference: asset id, title and URL, each nullable and defaulting to null.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class PdfRefInfo(
    val pdfAssetId: String? = null,
    val title: String? = null,
    val url: String? = null,
)
