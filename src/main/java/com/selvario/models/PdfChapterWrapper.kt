package com.selvario.models

import kotlinx.serialization.Serializable

/** The chapters of a PDF note, handed to the viewer as one value. */
@Serializable
data class PdfChapterWrapper(val chapters: List<PdfTopic>? = null)
