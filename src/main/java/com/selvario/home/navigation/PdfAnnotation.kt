/*
 * Serializable holder of a single PDF URL string, with no validation.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable
data class PdfAnnotation(
    val pdfUrl: String,
)
