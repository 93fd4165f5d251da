/*
 * Serializable pairing of a topic name with a page number, both optional with null defaults.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class PdfTopic(
    val name: String? = null,
    val pageNumber: Int? = null
)
