/*
 * Serializable record of one downloaded note: owner ids, local file path, optional descriptive and
 * course fields, paid flag, status, download time and optional topic list.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * Only wm has a default, so input lacking it decodes as false.
 */
@Serializable
data class DownloadedNoteMeta(
    val noteId: String,
    val studentId: String,
    val downloadedPath: String,
    val title: String?,
    val description: String?,
    val thumbnailUrl: String?,
    val instructorName: String?,
    val courseId: String?,
    val courseName: String?,
    val chapterId: String?,
    val chapterName: String?,
    val itemType: String?,
    val isPaid: Boolean,
    val status: String,
    val downloadedAtMs: Long,
    val chapters: List<PdfTopic>?,
    val wm: Boolean = false,
)
