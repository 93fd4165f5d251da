/*
 * Serializable result holder; every field defaults to null, so keys missing from the input decode
 * as null.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class NoteRes(
    val statusCode: Int? = null,
    val message: String? = null,
    val data: NoteContentData? = null,
    val dataInfo: NoteInfo? = null,
    val chapters: List<PdfTopic>? = null
)
