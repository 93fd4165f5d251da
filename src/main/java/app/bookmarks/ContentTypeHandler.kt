package app.bookmarks

import app.nav.NavAction
import app.nav.NavRoute
import com.selvario.models.LessonBlockType
import com.selvario.models.NoteSheetData

/**
 * Routes a click on an individual lesson-item based on its [LessonBlockType].
 *
 * - [LessonBlockType.VIDEO]      → no-op.
 * - [LessonBlockType.PDF], [LessonBlockType.DOCUMENT] → opens the note sheet.
 * - [LessonBlockType.QUIZ]       → navigates to the test instructions with type "MCQ".
 * - [LessonBlockType.SUBJECTIVE] → navigates to the test instructions with type "SUBJECTIVE".
 * - [LessonBlockType.HEADING]    or any other → delegates to [DownloadManager.showItem].
 */
suspend fun handleContentType(
    type: LessonBlockType?,
    downloadManager: DownloadManager,
    courseId: String,
    itemId: String,
    title: String?
) {
    // A null type matches no branch, so it reaches else and opens the section.
    when (type) {
        LessonBlockType.VIDEO -> {
            // Nothing to do for videos.
        }
        // Open course-content note sheet.
        LessonBlockType.PDF, 
        LessonBlockType.DOCUMENT -> {
            // Titles are cut to 45 characters, and a null or blank result falls back to "Note".
            // For example, a 60-character title keeps its first 45.
            val noteTitle = title?.take(45)?.takeIf { it.isNotBlank() } ?: "Note"
            downloadManager.noteSheetFlow.value = NoteSheetData(noteTitle, itemId)
            downloadManager.onNoteSaved(itemId)
        }
        
        // Open the test instructions for the item.
        LessonBlockType.SUBJECTIVE -> {
            downloadManager.navChannel.send(
                NavAction.NavigateWithParams(
                    NavRoute.TEST_INSTRUCTION,
                    mapOf(
                        "id" to itemId,
                        "title" to (title?.take(45)?.takeIf { it.isNotBlank() } ?: "Quiz"),
                        "type" to "SUBJECTIVE"
                    )
                )
            )
        }
        // Quiz items send type "MCQ". Both test branches share the 45-character cap and the "Quiz"
        // fallback.
        LessonBlockType.QUIZ -> {
            downloadManager.navChannel.send(
                NavAction.NavigateWithParams(
                    NavRoute.TEST_INSTRUCTION,
                    mapOf(
                        "id" to itemId,
                        "title" to (title?.take(45)?.takeIf { it.isNotBlank() } ?: "Quiz"),
                        "type" to "MCQ"
                    )
                )
            )
        }
        // Headings, unknown types and null just open the section panel.
        else -> {
            // courseId is used only here, since the other branches key on itemId alone.
            downloadManager.showItem(courseId, itemId)
        }
    }
}
