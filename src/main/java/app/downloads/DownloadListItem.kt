package app.downloads

import com.selvario.models.ChipData

/**
 * One row of the downloads list, where course and chapter headers sit between the items. Being
 * sealed, a when over it must cover every subtype. CompletedItem compares thumbnailBytes by array
 * reference, so equal bytes in separate arrays make unequal items.
 */
sealed class DownloadListItem {
    /**
     * A section header for a course's downloads.
     */
    data class CourseHeader(
        val courseId: String,
        val courseName: String,
        val itemCount: Int,
        val chips: List<ChipData>?
    ) : DownloadListItem()

    /**
     * A chapter label within a course's downloads.
     */
    data class ChapterHeader(
        val courseId: String,
        val chapterId: String,
        val chapterName: String
    ) : DownloadListItem()

    /**
     * An item that is currently downloading, with its progress.
     */
    data class DownloadingItem(
        val videoId: String,
        val title: String,
        val itemType: String,
        val thumbnailUrl: String?,
        val progress: Float,
        val courseId: String?,
        val chapterId: String?
    ) : DownloadListItem()

    /**
     * An item that has finished downloading, with duration,
     * quality, and a thumbnail.
     */
    data class CompletedItem(
        val videoId: String,
        val title: String,
        val itemType: String,
        val duration: Long,
        val quality: String?,
        val thumbnailBytes: ByteArray?,
        val thumbnailUrl: String?,
        val fileSizeBytes: Long,
        val downloadedAtMs: Long,
        val courseId: String?,
        val chapterId: String?
    ) : DownloadListItem()
}
