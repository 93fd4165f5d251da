/*
 * Serializable pair of a display title and item id; both required.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable
data class PdfViewer(
    val title: String,
    val itemId: String,
)
