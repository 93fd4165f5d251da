/*
 * Serializable envelope holding an optional success flag and PdfContent payload, both null when
 * absent.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class PdfContentWrapper(
    val success: Boolean? = null,
    val data: PdfContent? = null,
)
