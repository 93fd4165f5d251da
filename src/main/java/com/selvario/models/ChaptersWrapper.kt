/*
 * Serializable holder for a titled, optional chapter list, with the title defaulting to "Course
 * Content".
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class ChaptersWrapper(
    val title: String? = "Course Content",
    val chapters: List<ChapterData>? = null,
    val accentColor: String? = null
)
