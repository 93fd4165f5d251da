/*
 * Holds the stored details of one downloaded video and turns its saved status name back into a
 * DownloadStatus value.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent from the input and still decode, taking the values shown.
 */
@Serializable
data class DownloadedVideoMeta(
    val videoId: String,
    val pValue: String? = null,
    val studentId: String? = null,
    val downloadedUrl: String? = null,
    val quality: String? = null,
    val fileSizeBytes: Long = 0,
    val title: String? = null,
    val description: String? = null,
    val thumbnailUrl: String? = null,
    val thumbnailLocalPath: String? = null,
    val duration: Long = 0,
    val instructorName: String? = null,
    val instructorImage: String? = null,
    val courseId: String? = null,
    val courseName: String? = null,
    val chapterId: String? = null,
    val chapterName: String? = null,
    val chips: List<ChipData>? = null,
    val itemType: String? = null,
    // Name of a DownloadStatus constant
    val status: String = "QUEUED",
    val downloadedAtMs: Long = 0L,
    // Whether the video belongs to a paid course.
    val isPaid: Boolean = false,

    // Watermark flag.
    val wm: Boolean = true,

    // Video chapters/sections
    val chapters: List<com.selvario.models.VideoChapterItem>? = null,

    // PDF attachments with chapter grouping
    val pdfChapters: List<PdfTopic>? = null,
) {
    /**
     * Parses the stored name on every read, and any name that matches no constant falls back to
     * NOT_DOWNLOADED rather than failing. It has no backing field, so it is not serialized. Java
     * callers reach it as getDownloadStatus().
     */
    @get:JvmName("getDownloadStatus")
    val status_: DownloadStatus
        get() = try { DownloadStatus.valueOf(status) } catch (_: Exception) { DownloadStatus.NOT_DOWNLOADED }
}
